/*
 * Records a font size, without validation, that execute copies into the print service's font size.
 */
package com.garteren.webcomponent.map.printing;

public class SetFontSizeCommand extends DrawCommand
 {
   public SetFontSizeCommand (int fontSize)
    {
      mFontSize = fontSize;
    }
   
   public void execute() throws Exception
    {
      mPrintService.mFontSize = mFontSize;
    }
   
   protected int mFontSize;
 }
