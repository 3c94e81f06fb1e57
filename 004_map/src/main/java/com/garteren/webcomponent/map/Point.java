/*
 * A pair of double coordinates that no method changes after construction, printed as x and y.
 */
package com.garteren.webcomponent.map;

public class Point {
    private double mX, mY;

    public Point(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public String toString() {
        return "x: " + mX + ", y: " + mY;
    }
}
