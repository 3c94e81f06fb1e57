/*
 * Turns a style name into an AWT font style constant at construction and copies it to the print
 * service on execute.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.Font;

public class SetFontStyleCommand extends DrawCommand
 {
   public SetFontStyleCommand (String fontStyle)
    {
      // Names must match exactly and case-sensitively; "Bold", null or a combined style throws
      // here, so bad input fails before the command can run.
      if ("plain".equals ( fontStyle))
       {
         mFontStyle = Font.PLAIN;
       }
      else if ("bold".equals ( fontStyle))
       {
         mFontStyle = Font.BOLD;
       }
      else if ("italic".equals ( fontStyle))
       {
         mFontStyle = Font.ITALIC;
       }
      else
       {
         throw new IllegalArgumentException ( "Unknown font style: " + fontStyle);
       }
    }
   
   public void execute() throws Exception
    {
      mPrintService.mFontStyle = mFontStyle;
    }
   
   protected int mFontStyle;
 }
