/*
 * Supplies points of interest for a bounding box and an image size.
 */
package com.garteren.webcomponent.map;

public interface CustomPOIProvider {
    public CustomPOIData[] getData(String args, long left, long right, long top, long bottom, int width, int height);
}
