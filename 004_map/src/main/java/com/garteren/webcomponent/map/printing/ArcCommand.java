package com.garteren.webcomponent.map.printing;

import java.awt.geom.AffineTransform;

/**
 * Draws an arc to the current path. The arc starts at the last point on the
 * path and linearly connects to the arc itself; future lines or arcs
 * are connected to the <b>end</b> of the last arc.
 * <p>
 * Because of restrictions in Java2D, this class subdivides the given arc
 * into 135° parts and approximates them by single cubic splines.
 * <p>
 * Note: Because the start and end angle are given in radians anyway,
 * it makes no difference if you specify a clockwise radius and give
 * counterclockwise radians (or vice versa). Only the clockwise/counterclockwise
 * flag is relevant for the actual drawing.
 */
public class ArcCommand extends DrawCommand {

    //--------------------------------------------------------------------------
    // Private variable directives
    //--------------------------------------------------------------------------

    /** X coordinate of the center of the arc */
    protected double mX;

    /** Y coordinate of the center of the arc */
    protected double mY;

    /** Radius of the arc */
    protected double mRadius;

    /** Start angle of the arc in radians */
    protected double mStartAngle;

    /** End angle of the arc in radians */
    protected double mEndAngle;

    /** true for clockwise arcs, false for counterclockwise */
    protected boolean mClockwise;

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    /** Creates a new arc command with the given parameters */
    public ArcCommand(double x, double y, double radius, double startAngle, double endAngle, boolean clockwise) {
        mX = x;
        mY = y;
        mRadius = radius;
        mStartAngle = startAngle;
        mEndAngle = endAngle;
        mClockwise = clockwise;
    }

    //--------------------------------------------------------------------------
    // Protected method directives
    //--------------------------------------------------------------------------

    /** Draws a single part of the arc */
    protected void drawPart(double startAngle, double endAngle, boolean firstSegment, boolean drawInitialLine) {
        // Precondition: the two angles differ by less than PI. execute always passes parts smaller
        // than 135°.
        double sinStartAngle = Math.sin(startAngle);
        double sinEndAngle = Math.sin(endAngle);
        double cosStartAngle = Math.cos(startAngle);
        double cosEndAngle = Math.cos(endAngle);

        double startPointX = mX + mRadius * cosStartAngle;
        double startPointY = mY + mRadius * sinStartAngle;
        // Only the first part links to the path. If drawing already exists, lineTo joins the arc
        // to it; otherwise moveTo starts the path, since lineTo on an empty GeneralPath throws.
        // Later parts begin where the previous curveTo ended.
        if (firstSegment) {
            if (drawInitialLine) {
                mPrintService.mCurrentPath.lineTo((float) startPointX, (float) startPointY);
            } else {
                mPrintService.mCurrentPath.moveTo((float) startPointX, (float) startPointY);
            }
        }

        // In this case, the mathematical equation on which this method
        // is based is undefined
        if (startAngle == endAngle) return;

        // partSize in execute is at most 120°, so this only fires when drawPart is called with
        // other angles.
        if (Math.abs(endAngle - startAngle) >= Math.PI) {
            // This exception is just the unlucky side effect of the
            // limitations of the approximation equations used by the
            // drawPart method
            throw new IllegalArgumentException("Difference between start and end angles is too " +
                    "great!");
        }

        // Calculate the length of the tangent that runs from the start point
        // to one of the two arc control points
        double tangentLength = 4.0 / 3.0 * (1 - Math.cos((endAngle - startAngle) / 2))
                / Math.sin((endAngle - startAngle) / 2);

        // Derive control point coordinates from start point, start angle,
        // end angle and radius of the arc using simple trigonometrical functions
        double cp1X = mX + mRadius * (cosStartAngle - tangentLength * sinStartAngle);
        // The tangent factor equals 4/3 * tan(span / 4); for a 90° part it is about 0.5523 times
        // the radius. For clockwise parts the span is negative, which makes the factor negative
        // and flips the control points to the other side.
        double cp1Y = mY + mRadius * (sinStartAngle + tangentLength * cosStartAngle);
        double cp2X = mX + mRadius * (cosEndAngle + tangentLength * sinEndAngle);
        double cp2Y = mY + mRadius * (sinEndAngle - tangentLength * cosEndAngle);

        // Add the calculated curve to the path (the spline immediately
        // connects to the last point on the path - either because this
        // was the very first part of the arc or because previous parts of
        // the arc have been drawn already)
        double endPointX = mX + mRadius * cosEndAngle;
        // The end point is computed exactly from the angle, so the next part starts precisely
        // where this one stops.
        double endPointY = mY + mRadius * sinEndAngle;
        mPrintService.mCurrentPath.curveTo((float) cp1X, (float) cp1Y, (float) cp2X, (float) cp2Y,
                (float) endPointX, (float) endPointY);
    }

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    /** {@inheritDoc} */
    public void execute() throws Exception {
        // determine if any drawing already occurred in this path
        boolean hasCurrentPath = !mPrintService.mCurrentPath.getPathIterator(new AffineTransform()).isDone();

        // switch to range +/- PI to be able to compare angles easily
        double startAngle = Math.IEEEremainder(mStartAngle, 2 * Math.PI);
        // IEEEremainder maps the angle into [-PI, PI], so 3PI/2 becomes -PI/2.
        double endAngle = Math.IEEEremainder(mEndAngle, 2 * Math.PI);


        // determine if we have to draw a full circle
        int numberOfParts;
        if (mClockwise) {
            // A clockwise arc must end below its start angle. For example, start 0 and end PI/2
            // clockwise becomes end -3PI/2, a span of 3PI/2.
            if (endAngle > startAngle)
                endAngle -= 2 * Math.PI;
            // Normalising collapses a full turn: start 0 with end -2PI both become 0, which leaves
            // a zero span. If the raw angles spanned more than 1.75PI but the normalised span is
            // under 0.25PI, a full circle is drawn instead.
            if (mStartAngle - mEndAngle > 1.75 * Math.PI &&
                    startAngle - endAngle < 0.25 * Math.PI) {
                endAngle = startAngle - 2 * Math.PI;
            }
            // parts = floor(span / 135°) + 1, so each part stays below 135°. A 2PI span gives 3
            // parts of 120°, a 90° span gives 1 part, and a zero span gives 1 part that only
            // places the start point.
            numberOfParts = (int) ((startAngle - endAngle) / (0.75 * Math.PI)) + 1;
        } else {
            if (endAngle < startAngle)
                endAngle += 2 * Math.PI;
            // Same full-circle rule as above, mirrored for counterclockwise arcs.
            if (mEndAngle - mStartAngle > 1.75 * Math.PI &&
                    endAngle - startAngle < 0.25 * Math.PI) {
                endAngle = startAngle + 2 * Math.PI;
            }
            numberOfParts = (int) ((endAngle - startAngle) / (0.75 * Math.PI)) + 1;
        }

        // partSize is negative for clockwise arcs, so the loop walks the angles downward.
        double partSize = (endAngle - startAngle) / numberOfParts;

        // Split the arc into parts of less than 135° each
        // and draw every single arc part separately
        for (int i = 0; i < numberOfParts; i++) {
            // Only the first part may move to or line to the start point; the others continue the
            // curve.
            drawPart(startAngle + partSize * i, startAngle + partSize * (i + 1), i == 0, hasCurrentPath);
        }
    }
}
