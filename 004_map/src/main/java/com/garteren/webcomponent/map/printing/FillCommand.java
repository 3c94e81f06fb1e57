/*
 * Fills the service's current path with the current fill color and leaves the path in place for
 * later commands.
 */
package com.garteren.webcomponent.map.printing;

/** "fill()" for the print service */
public class FillCommand extends DrawCommand {
    public void execute() throws Exception {
        mPrintService.mCurrentGfx.setColor(mPrintService.mFillColor);
        mPrintService.mCurrentGfx.fill(mPrintService.mCurrentPath);
    }
}
