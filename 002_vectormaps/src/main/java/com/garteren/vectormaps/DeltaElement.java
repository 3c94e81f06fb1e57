package com.garteren.vectormaps;

/**
 * One decoded element pairing a command character with absolute style and coordinate indexes.
 */
public class DeltaElement {
    public final char cm;
    public final int styleIdx;
    public final int coordIdx;

    /**
     * Create a delta encoded element.
     * @param cm The element descriptor.
     * @param styleIdx The style index.
     * @param coordIdx The coordinate index.
     */
    public DeltaElement(char cm, int styleIdx, int coordIdx) {
        this.cm = cm;
        this.styleIdx = styleIdx;
        this.coordIdx = coordIdx;
    }
}
