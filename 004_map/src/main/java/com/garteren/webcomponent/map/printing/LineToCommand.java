/*
 * Queued command that, when run, appends a straight segment from the path's last point to the
 * stored point.
 */
package com.garteren.webcomponent.map.printing;

/** "lineTo()" for the print service */
public class LineToCommand extends DrawCommand {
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

    public LineToCommand(double x, double y) {
        mX = x;
        mY = y;
    }

    public void execute() throws Exception {
        // GeneralPath throws IllegalPathStateException for a lineTo on an empty path, so an
        // earlier command must already have started it.
        mPrintService.mCurrentPath.lineTo((float) mX, (float) mY);
    }
}
