/*
 * Pushes the current graphics transform onto the shared state stack; only the transform is saved.
 */
package com.garteren.webcomponent.map.printing;

public class SaveCommand extends DrawCommand
 {
   public void execute() throws Exception
    {
      mPrintService.mStateStack.add ( mPrintService.mCurrentGfx.getTransform());
    }
 }
