package com.garteren.vectormaps;

/**
 * One decoded coordinate: cm is 'm' when it starts a sequence or follows a step command, otherwise
 * 'l'.
 */
public class DeltaCoord {
    public final char cm;
    public final int x;
    public final int y;

    /**
     * Creates a delta coordinate.
     * @param cm The coordinate command.
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public DeltaCoord(char cm, int x, int y) {
        this.cm = cm;
        this.x = x;
        this.y = y;
    }
}
