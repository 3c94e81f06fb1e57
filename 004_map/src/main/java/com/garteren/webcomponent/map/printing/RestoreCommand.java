/*
 * Pops the most recently saved transform from the print service's stack and reinstates it, so it
 * needs a matching earlier save.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.geom.AffineTransform;

public class RestoreCommand extends DrawCommand
 {
   public void execute() throws Exception
    {
      mPrintService.mCurrentGfx.setTransform ( (AffineTransform) mPrintService.mStateStack.remove ( mPrintService.mStateStack.size() - 1));
    }
 }
