/*
 * Stores an RGBA stroke color that execute builds and puts on the print service; a component
 * outside 0–255 throws at execution time.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.Color;

public class SetStrokeStyleCommand extends DrawCommand
 {
   public SetStrokeStyleCommand (int r, int g, int b, int a)
    {
      mR = r;
      mG = g;
      mB = b;
      mA = a;
    }
   
   public void execute() throws Exception
    {
      mPrintService.mStrokeColor = new Color ( mR, mG, mB, mA);
    }
   
   protected int mR, mG, mB, mA;
 }
