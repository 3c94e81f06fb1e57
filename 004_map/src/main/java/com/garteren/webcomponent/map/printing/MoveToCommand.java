/*
 * Queued command that, when run, starts a new subpath at the stored point without drawing
 * anything.
 */
package com.garteren.webcomponent.map.printing;

/** "moveTo()" for the print service */
public class MoveToCommand extends DrawCommand {
    //--------------------------------------------------------------------------
    // Private variable directives
    //--------------------------------------------------------------------------

    /** X coordinate */
    protected double mX;

    /** Y coordinate */
    protected double mY;

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    public MoveToCommand(double x, double y) {
        mX = x;
        mY = y;
    }

    public void execute() throws Exception {
        // A later lineTo or curve continues from this point, and a second moveTo in a row simply
        // replaces the pending start point.
        mPrintService.mCurrentPath.moveTo((float) mX, (float) mY);
    }
}
