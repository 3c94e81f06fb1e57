/*
 * Holds an axis-aligned rectangle with double edges, in logical orientation (top above bottom) or
 * screen orientation (top at the smaller y). Width is right minus left. Height takes the
 * orientation into account.
 */
package com.garteren.webcomponent.map;

public class DoubleRectangle {
    private double mLeft, mTop, mRight, mBottom;
    private boolean mLogical; // true: logical orientation: top is above bottom

    public DoubleRectangle(double left, double top, double right, double bottom, boolean logical) {
        mLeft = left;
        mRight = right;
        mLogical = logical;
        // Logical mode makes top the larger value. (0, 2, 5, 8, true) stores top 8 and bottom 2,
        // for a height of 6.
        if (logical) {
            mBottom = Math.min(top, bottom);
            mTop = Math.max(top, bottom);
        } else {
            mTop = top;
            mBottom = bottom;
        }
    }

    public DoubleRectangle(String left, String top, String right, String bottom, boolean logical) {
        this(Double.parseDouble(left), Double.parseDouble(top), Double.parseDouble(right), Double.parseDouble(bottom),
                logical);
    }

    public double getWidth() {
        return mRight - mLeft;
    }

    public double getHeight() {
        return mLogical ? mTop - mBottom : mBottom - mTop;
    }

    /**
     * The result uses this rectangle's orientation. Right and bottom are clamped so disjoint
     * rectangles give zero width or height. For example, 0–10 against 20–30 gives left 20, right
     * 20.
     */
    public DoubleRectangle intersect(DoubleRectangle r) {
        double left = Math.max(mLeft, r.mLeft);
        double right = Math.max(left, Math.min(mRight, r.mRight));
        double top;
        double bottom;
        if (mLogical) {
            top = Math.min(mTop, r.mTop);
            bottom = Math.min(top, Math.max(mBottom, r.mBottom));
        } else {
            top = Math.max(mTop, r.mTop);
            bottom = Math.max(top, Math.min(mBottom, r.mBottom));
        }
        return new DoubleRectangle(left, top, right, bottom, mLogical);
    }

    public Object clone() {
        return new DoubleRectangle(mLeft, mTop, mRight, mBottom, mLogical);
    }

    public void resize(double dx, double dy) {
        // In logical mode the sign flips so the rectangle grows outward. With top 8, bottom 2 and
        // dy 1, it becomes top 9, bottom 1.
        if (mLogical) dy *= -1.0;
        mLeft -= dx;
        mTop -= dy;
        mRight += dx;
        mBottom += dy;
    }

    public String toString() {
        return "left: " + mLeft + ", top: " + mTop + ", right: " + mRight + ", bottom: " + mBottom + ", width: "
                + getWidth() + ", height: " + getHeight();
    }

    public IntRectangle toInt() {
        return new IntRectangle((int) Math.round(mLeft), (int) Math.round(mTop), (int) Math.round(mRight),
                (int) Math.round(mBottom));
    }

    public double getLeft() {
        return mLeft;
    }

    public double getTop() {
        return mTop;
    }

    public double getRight() {
        return mRight;
    }

    public double getBottom() {
        return mBottom;
    }

    /**
     * The setters store values as given, without the reordering the constructor applies.
     */
    public void setLeft(double left) {
        mLeft = left;
    }

    public void setTop(double top) {
        mTop = top;
    }

    public void setRight(double right) {
        mRight = right;
    }

    public void setBottom(double bottom) {
        mBottom = bottom;
    }
}
