/*
 * Strokes the current path: first the line style is applied, then the stroke color is set, then
 * the path is drawn, and the path is left unchanged.
 */
package com.garteren.webcomponent.map.printing;

public class StrokeCommand extends DrawCommand
 {
   public void execute() throws Exception
    {
      mPrintService.applyLineStyle();
      mPrintService.mCurrentGfx.setColor ( mPrintService.mStrokeColor);
      mPrintService.mCurrentGfx.draw ( mPrintService.mCurrentPath);
    }
 }
