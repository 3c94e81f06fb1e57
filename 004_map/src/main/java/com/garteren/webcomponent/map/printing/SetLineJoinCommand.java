/*
 * Converts a line join name to a BasicStroke join constant at construction and stores it on the
 * print service on execute.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.BasicStroke;

public class SetLineJoinCommand extends DrawCommand
 {
   public SetLineJoinCommand (String lineJoin)
    {
      // The value must be exactly "bevel", "miter" or "round", case-sensitive; any other value,
      // null included, throws here, so a bad value never reaches execution.
      if ("bevel".equals ( lineJoin))
       {
         mLineJoin = BasicStroke.JOIN_BEVEL;
       }
      else if ("miter".equals ( lineJoin))
       {
         mLineJoin = BasicStroke.JOIN_MITER;
       }
      else if ("round".equals ( lineJoin))
       {
         mLineJoin = BasicStroke.JOIN_ROUND;
       }
      else
       {
         throw new IllegalArgumentException ( "Unknown line join: " + lineJoin);
       }
    }
   
   public void execute() throws Exception
    {
      mPrintService.mLineJoin = mLineJoin;
    }

   protected int mLineJoin;
 }
