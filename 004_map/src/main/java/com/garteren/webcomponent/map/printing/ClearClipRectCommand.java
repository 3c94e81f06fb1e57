package com.garteren.webcomponent.map.printing;

/** "clearClipRect()" for the print service */
public class ClearClipRectCommand extends DrawCommand {
    /**
     * <tt>setClip(null)</tt> removes the current clipping shape.
     */
    public void execute() throws Exception {
        // Only the clip is removed; transform, colors and path stay as they are.
        mPrintService.mCurrentGfx.setClip(null);
    }
}
