/*
 * A mutable holder for one point of interest, with public fields.
 */
package com.garteren.webcomponent.map;

public class CustomPOIData {

    public String descr;
    public long x;
    public long y;
    public String bitmapName;

    public CustomPOIData() {
    }
}
