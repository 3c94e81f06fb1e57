/*
 * Converts a line cap name to a BasicStroke cap constant at construction and stores it on the
 * print service on execute.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.BasicStroke;

public class SetLineCapCommand extends DrawCommand
 {
   public SetLineCapCommand (String lineCap)
    {
      // The value must be exactly "butt", "round" or "square", case-sensitive; any other value,
      // null included, throws before the command exists.
      if ("butt".equals ( lineCap))
       {
         mLineCap = BasicStroke.CAP_BUTT;
       }
      else if ("round".equals ( lineCap))
       {
         mLineCap = BasicStroke.CAP_ROUND;
       }
      else if ("square".equals ( lineCap))
       {
         mLineCap = BasicStroke.CAP_SQUARE;
       }
      else
       {
         throw new IllegalArgumentException ( "Unknown line cap: " + lineCap);
       }
    }
   
   public void execute() throws Exception
    {
      mPrintService.mLineCap = mLineCap;
    }

   protected int mLineCap;
 }
