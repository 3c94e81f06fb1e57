/*
 * Replaces the graphics transform outright on execute instead of concatenating it with the current
 * one.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.geom.AffineTransform;

public class SetTransformCommand extends DrawCommand
 {
   public SetTransformCommand (double m11, double m12, double m21, double m22, double dx, double dy)
    {
      mM11 = m11;
      mM12 = m12;
      mM21 = m21;
      mM22 = m22;
      mDx = dx;
      mDy = dy;
    }
   
   public void execute() throws Exception
    {
      // The arguments follow AffineTransform's order m00, m10, m01, m11, m02, m12; for example,
      // (1, 0, 0, 1, 5, 7) is a pure shift by 5 and 7.
      mPrintService.mCurrentGfx.setTransform ( new AffineTransform ( mM11, mM12, mM21, mM22, mDx, mDy));
    }

   protected double mM11, mM12, mM21, mM22, mDx, mDy;
 }
