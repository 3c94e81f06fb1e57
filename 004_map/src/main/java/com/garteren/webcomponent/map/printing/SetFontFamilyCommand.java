/*
 * Maps a free-form font family list to a logical Java font name, which execute copies to the print
 * service.
 */
package com.garteren.webcomponent.map.printing;

public class SetFontFamilyCommand extends DrawCommand
 {
   public SetFontFamilyCommand (String fontFamily)
    {
      if (fontFamily != null)
       {
         String fontFamilyLower = fontFamily.toLowerCase();
         // This is a case-insensitive substring match with the sans families checked first:
         // "Arial, Helvetica" and "arial, monospace" both give SansSerif, and "Courier New" gives
         // Monospaced; anything else, including null, keeps the Serif default from the field
         // initializer.
         if (fontFamilyLower.indexOf ( "verdana") != -1
             || fontFamilyLower.indexOf ( "arial") != -1
             || fontFamilyLower.indexOf ( "helvetica") != -1
             || fontFamilyLower.indexOf ( "sans-serif") != -1)
          {
            mFontFamily = "SansSerif";
          }
         else if (fontFamilyLower.indexOf ( "courier") != -1
             || fontFamilyLower.indexOf ( "monospace") != -1)
          {
            mFontFamily = "Monospaced";
          }
       }
    }
   
   public void execute() throws Exception
    {
      mPrintService.mFontFamily = mFontFamily;
    }

   protected String mFontFamily = "Serif";
 }
