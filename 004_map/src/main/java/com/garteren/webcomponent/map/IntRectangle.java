/*
 * Integer rectangle used as a value: equality and hash cover all four edges, intersect and clone
 * build new instances, and resize is the only method that changes one in place.
 */
package com.garteren.webcomponent.map;

/**
 * Integer rectangle, stored as given: logical rectangles have top above bottom, pixel rectangles
 * top below bottom. Width and height are inclusive, so 0..399 is 400 pixels wide.
 */
public class IntRectangle {
    private int mLeft, mTop, mRight, mBottom;

    public IntRectangle(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public int getWidth() {
        return mRight - mLeft + 1;
    }

    public int getHeight() {
        return mBottom - mTop + 1;
    }

    /**
     * Takes the inner edge on each side without checking for overlap, so 0..9 and 20..29 across
     * give left 20, right 9 and width -10.
     */
    public IntRectangle intersect(IntRectangle r) {
        return new IntRectangle(Math.max(mLeft, r.mLeft), Math.max(mTop, r.mTop), Math.min(mRight, r.mRight),
                Math.min(mBottom, r.mBottom));
    }

    public Object clone() {
        return new IntRectangle(mLeft, mTop, mRight, mBottom);
    }

    /**
     * Moves every edge outward, so width grows by 2*dx: left 0 and right 399 resized by 10 become
     * -10 and 409, width 420; negative values shrink it.
     */
    public void resize(int dx, int dy) {
        mLeft -= dx;
        mTop -= dy;
        mRight += dx;
        mBottom += dy;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IntRectangle))
            return false;
        IntRectangle r = (IntRectangle) o;
        return mLeft == r.mLeft && mTop == r.mTop && mRight == r.mRight && mBottom == r.mBottom;
    }

    public int hashCode() {
        return ((mLeft * 31 + mTop) * 31 + mRight) * 31 + mBottom;
    }

    public String toString() {
        return "left: " + mLeft + ", top: " + mTop + ", right: " + mRight + ", bottom: " + mBottom + ", width: "
                + getWidth() + ", height: " + getHeight();
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }
}
