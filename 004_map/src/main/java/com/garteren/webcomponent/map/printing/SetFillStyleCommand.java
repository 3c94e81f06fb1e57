/*
 * Stores an RGBA fill color that execute builds and puts on the print service; a component outside
 * 0–255 makes the Color constructor throw at execution, not at construction.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.Color;

public class SetFillStyleCommand extends DrawCommand
 {
   public SetFillStyleCommand (int r, int g, int b, int a)
    {
      mR = r;
      mG = g;
      mB = b;
      mA = a;
    }
   
   public void execute() throws Exception
    {
      mPrintService.mFillColor = new Color ( mR, mG, mB, mA);
    }
   
   protected int mR, mG, mB, mA;
 }
