/*
 * Stores a line width, without validation, that execute copies to the print service's line width
 * field.
 */
package com.garteren.webcomponent.map.printing;

public class SetLineWidthCommand extends DrawCommand
 {
   public SetLineWidthCommand (double lineWidth)
    {
      mLineWidth = lineWidth;
    }
   
   public void execute() throws Exception
    {
      mPrintService.mLineWidth = mLineWidth;
    }

   protected double mLineWidth;
 }
