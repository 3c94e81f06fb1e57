/*
 * Replaces the graphics clip with a rectangle on execute; setClip discards any earlier clip rather
 * than intersecting it, and the rectangle is read in the transform current at execution.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.geom.Rectangle2D;

public class SetClipRectCommand extends DrawCommand
 {
   public SetClipRectCommand (double x, double y, double width, double height)
    {
      mX = x;
      mY = y;
      mWidth = width;
      mHeight = height;
    }
   
   public void execute() throws Exception
    {
      mPrintService.mCurrentGfx.setClip ( new Rectangle2D.Float ( (float) mX, (float) mY, (float) mWidth, (float) mHeight));
    }

   protected double mX;
   protected double mY;
   protected double mWidth;
   protected double mHeight;
 }
