/*
 * Sets the graphics composite to source-over with a constant alpha on execute, replacing any
 * earlier composite; AlphaComposite throws IllegalArgumentException for alpha outside 0.0–1.0.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.AlphaComposite;

public class SetGlobalAlphaCommand extends DrawCommand
 {
   public SetGlobalAlphaCommand (double alpha)
    {
      mAlpha = alpha;
    }
   
   public void execute() throws Exception
    {
      mPrintService.mCurrentGfx.setComposite ( AlphaComposite.getInstance ( AlphaComposite.SRC_OVER, (float) mAlpha));    
    }

   protected double mAlpha;
 }
