/*
 * Passes an integer alignment code unchanged to the print service on execute; the value is neither
 * checked nor mapped.
 */
package com.garteren.webcomponent.map.printing;

public class SetTextAlignmentCommand extends DrawCommand
 {
   public SetTextAlignmentCommand (int alignment)
    {
      mTextAlignment = alignment;
    }
   
   public void execute() throws Exception
    {
      mPrintService.mTextAlignment = mTextAlignment;
    }
   
   protected int mTextAlignment;
 }
