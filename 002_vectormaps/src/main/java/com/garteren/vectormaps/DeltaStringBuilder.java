package com.garteren.vectormaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Writes values in the letter-plus-digits form read by DeltaIterator. Values are written as given;
 * callers compute deltas themselves.
 */
public class DeltaStringBuilder {
    private final int dimensions;
    private final boolean useDeltaNegative;
    private StringBuilder str;
    private int currentDimension;
    private int[] prev;
    private boolean[] prevDeltaNegative;

    /**
     * Encodes a list of delta encoded elements.
     * @param elements List of delta encoded elements.
     * @return The encoded string.
     * @throws Exception An error occured.
     */
    public static String encodeElements(List<DeltaElement> elements) throws Exception {
        DeltaStringBuilder builder = new DeltaStringBuilder(2);
        int lastCoordIndex = -1;
        int lastStyleIndex = -1;
        for (DeltaElement e : elements) {
            int coordIndex = e.coordIdx;
            int styleIndex = e.styleIdx;
            int delta = coordIndex - lastCoordIndex;
            int styleDelta = styleIndex - lastStyleIndex;
            builder.appendCommand(e.cm);
            // A pair of deltas both equal to 1 is written as the command alone; a style delta
            // alone means the coordinate delta is 1. The style delta must be written whenever the
            // coordinate delta is written, since the reader consumes style first.
            if (delta != 1 || styleDelta != 1) {
                builder.appendValue(styleDelta);
                if (delta != 1) {
                    builder.appendValue(delta);
                }
            }
            lastCoordIndex = coordIndex;
            lastStyleIndex = styleIndex;
        }
        return builder.toString();
    }

    /**
     * Encodes a list of delta encoded styles.
     * @param styleIndexes List of delta encoded styles.
     * @return The encoded string.
     */
    public static String encodeStyles(List<Integer> styleIndexes) {
        DeltaStringBuilder builder = new DeltaStringBuilder(2);
        // Differences start from 0, so the first style index is written as is. Example: [3, 5, 4]
        // becomes "D", "C", "K".
        int lastIndex = 0;
        for (Integer styleIdx : styleIndexes) {
            builder.appendValue(styleIdx - lastIndex);
            lastIndex = styleIdx;
        }
        return builder.toString();
    }

    /**
     * Delta encode an integer array.
     * @param values Values to encode.
     * @return Delta encoded array.
     */
    public static String deltaEncode(List<Integer> values) {
        return deltaEncode(values, 1, false);
    }

    /**
     * Delta encode an integer array.
     * @param values Values to encode.
     * @param dimensions The number of dimension values depend on.
     * @return Delta encoded array.
     */
    public static String deltaEncode(List<Integer> values, int dimensions) {
        return deltaEncode(values, dimensions, false);
    }

    /**
     * Delta encode an integer array.
     * @param values Values to encode.
     * @param dimensions The number of dimension values depend on.
     * @param useDeltaNegative Use the negative delta extension
     * @return Delta encoded array.
     */
    public static String deltaEncode(List<Integer> values, int dimensions, boolean useDeltaNegative) {
        DeltaStringBuilder builder = new DeltaStringBuilder(dimensions, useDeltaNegative);
        // The dimensions and useDeltaNegative settings are stored but not applied here; values are
        // appended unchanged.
        for(int i = 0; i < values.size(); i++) {
            builder.appendValue(values.get(i));
        }
        return builder.toString();
    }

    public DeltaStringBuilder() {
        this(1);
    }

    public DeltaStringBuilder(int dimensions) {
        this(dimensions, false);
    }

    public DeltaStringBuilder(int dimensions, boolean useDeltaNegative) {
        this.dimensions = dimensions;
        this.useDeltaNegative = useDeltaNegative;
        // reset() is not called, so prev and prevDeltaNegative stay null until it is invoked.
        this.str = new StringBuilder();
    }

    /**
     * Append a value.
     * @param value Value to append.
     */
    public void appendValue(int value) {
        appendRawValue(value);
    }

    private void appendRawValue(int value) {
        //Convert value to decimal digits
        List<Integer> digits = digits(value);
        // The first digit picks the letter: offset from 'A' for non-negative, from 'J' for
        // negative. Example: -25 gives 'L' then "5"; 0 gives 'A'.
        this.str.append((char)(digits.get(0) + (value < 0 ? 'J' : 'A')));
        for (int i = 1; i < digits.size(); i++) {
            this.str.append(digits.get(i));
        }
    }

    public static List<Integer> digits(int i) {
        List<Integer> digits = new ArrayList<>();
        if (i == 0) {
            digits.add(0);
        } else {
            // Math.abs of Integer.MIN_VALUE stays negative, so this loop then produces no digits.
            for (i = Math.abs(i); i > 0; i /= 10) {
                digits.add(i % 10);
            }
            Collections.reverse(digits);
        }
        return digits;
    }

    /**
     * Append a command.
     * @param command Command to append.
     */
    public void appendCommand(char command) {
        this.str.append(command);
    }

    public void reset() {
        this.currentDimension = 0;
        this.prev = new int[dimensions];
        this.prevDeltaNegative = new boolean[dimensions];
        Arrays.fill(this.prev, 0);
        Arrays.fill(this.prevDeltaNegative, false);
    }

    /**
     * Retrieve the delta encoded string.
     * @return The delta encoded string.
     */
    @Override
    public String toString() {
        return this.str.toString();
    }
}
