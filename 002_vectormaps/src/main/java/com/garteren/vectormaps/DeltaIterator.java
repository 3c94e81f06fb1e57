package com.garteren.vectormaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a string where each value starts with a letter A..S carrying the sign and first digit,
 * followed by decimal digits; any other character is a command. Deltas are tracked per dimension,
 * cycling through dimensions value by value.
 */
public class DeltaIterator {
    private final String str;
    private final int dimensions;
    private final boolean useDeltaNegative;
    private final int initialValue;
    private int pos;
    private int currentDimension;
    private int[] prev;
    private boolean[] prevDeltaNegative;

    /**
     * Decode a string of delta encoded elements.
     * @param str The delta encoded element string.
     * @return List of decoded elements.
     * @throws Exception The string is invalid.
     */
    public static List<DeltaElement> decodeElements(String str) throws Exception {
        List<DeltaElement> res = new ArrayList<>();
        // Both running indexes start at -1 so that a skipped value decodes as previous + 1, giving
        // 0 for the first element.
        DeltaIterator iter = new DeltaIterator(str, 2, false, -1);
        int lastStyleIdx = -1;
        int lastCoordIdx = -1;
        while (iter.hasNext()) {
            char cm = iter.nextCommand();
            // When a value is absent (next is a command or the end), the index advances by one,
            // matching the encoder which omits deltas equal to 1.
            lastStyleIdx = iter.nextValue(lastStyleIdx + 1);
            lastCoordIdx = iter.nextValue(lastCoordIdx + 1);
            res.add(new DeltaElement(cm, lastStyleIdx, lastCoordIdx));
        }
        return res;
    }

    /**
     * Decode a string of delta encoded styles.
     * @param str The delta encoded styles string.
     * @return List of decoded styles.
     * @throws Exception The string is invalid.
     */
    public static List<Integer> decodeStyles(String str) throws Exception {
        return deltaDecode(str);
    }

    /**
     * Decode a string of delta encoded coordinates - possibly multi-step coordinates.
     * @param str The delta encoded coordinates string.
     * @return List of coordinate sequences, each element holds a list for multi-step coords.
     * @throws Exception The string is invalid.
     */
    public static List<List<DeltaCoord>> decodeCoords(String str) throws Exception {
        List<List<DeltaCoord>> res = new ArrayList<>();
        // The y dimension may be omitted and then repeats the previous y; x is always required.
        DeltaIterator iter = new DeltaIterator(str, 2, true);
        List<DeltaCoord> coordItem = new ArrayList<>();
        boolean moveTo = false;
        int lastY = 0;
        while (iter.hasNext()) {
            if (iter.nextIsCommand()) {
                // ':' closes the current coordinate sequence; any other command marks a step, so
                // the next coordinate becomes a move.
                if (iter.nextCommand() == ':') {
                    res.add(coordItem);
                    coordItem = new ArrayList<>();
                    moveTo = false;
                } else {//Step
                    moveTo = true;
                }
            } else {
                // The first coordinate of a sequence and the one after a step are moves, all
                // others lines.
                char cm = (moveTo || coordItem.isEmpty()) ? 'm' : 'l';
                int x = iter.nextValue();
                int y = lastY = iter.nextValue(lastY);
                coordItem.add(new DeltaCoord(cm, x, y));
                moveTo = false;
            }
        }
        // The last sequence is added even when empty, so an empty string yields one empty list.
        res.add(coordItem);
        return res;
    }

    /**
     * Delta decode a single dimensional sequence of integers.
     * @param str The delta encoded string.
     * @return The decoded sequence of integers.
     * @throws Exception The string is invalid.
     */
    public static List<Integer> deltaDecode(String str) throws Exception {
        return deltaDecode(str, 1);
    }

    /**
     * Delta decode an n-dimensional sequence of integers.
     * @param str The delta encoded string.
     * @param dimensions The dimensions of the decoded sequence.
     * @return The decoded sequence of integers.
     * @throws Exception Input string is invalid.
     */
    public static List<Integer> deltaDecode(String str, int dimensions) throws Exception {
        return deltaDecode(str, dimensions, false);
    }

    /**
     *
     * @param str The delta encoded string.
     * @param dimensions The dimensions of the decoded sequence.
     * @param useDeltaNegative Whether to enable delta negative.
     * @return The decoded sequence of integers.
     * @throws Exception Input string is invalid.
     */
    public static List<Integer> deltaDecode(String str, int dimensions, boolean useDeltaNegative) throws Exception {
        List<Integer> res = new ArrayList<>();
        DeltaIterator iter = new DeltaIterator(str, dimensions, useDeltaNegative, 0);
        while (iter.hasNext()) {
            res.add(iter.nextValue());
        }
        return res;
    }

    /**
     * Creates a delta iterator.
     * @param str The encoded string.
     */
    public DeltaIterator(String str) {
        this(str, 1);
    }

    /**
     * Creates a delta iterator.
     * @param str The encoded string.
     * @param dimensions The delta encoding dimension.
     */
    public DeltaIterator(String str, int dimensions) {
        this(str, dimensions, false, 0);
    }

    /**
     *  Creates a delta iterator.
     * @param str The encoded string.
     * @param dimensions The delta encoding dimension.
     * @param useDeltaNegative Whether to enable delta negative.
     */
    public DeltaIterator(String str, int dimensions, boolean useDeltaNegative) {
        this(str, dimensions, useDeltaNegative, 0);
    }

    /**
     *  Creates a delta iterator.
     * @param str The encoded string.
     * @param dimensions The delta encoding dimension.
     * @param useDeltaNegative Whether to enable delta negative.
     * @param initialValue The initial delta value.
     */
    public DeltaIterator(String str, int dimensions, boolean useDeltaNegative, int initialValue) {
        this.str = str;
        this.dimensions = dimensions;
        this.useDeltaNegative = useDeltaNegative;
        this.initialValue = initialValue;
        this.pos = 0;
        // State is reset but pos is kept at 0; seek() is the way to reposition.
        this.reset();
    }

    public boolean hasNext() {
        return this.pos < this.str.length();
    }

    public boolean nextIsValue() {
        // Letters A..S start a value; digits alone never start one.
        return this.hasNext() && isSigned(str.charAt(this.pos));
    }

    public boolean nextIsCommand() {
        return this.hasNext() && !isSigned(str.charAt(this.pos));
    }

    /**
     * Get the next value.
     * @return The value.
     * @throws Exception The next is not a value.
     */
    public int nextValue() throws Exception {
        if (!nextIsValue()) throw new Exception("Next is not a value");
        int next = nextRawValue();
        int dim = currentDimension;
        if (useDeltaNegative) {
            // A negative raw value toggles the sign applied to this dimension's deltas
            if (next < 0) {
                prevDeltaNegative[dim] = !prevDeltaNegative[dim];
                next *= -1;
            }
            // The toggled sign persists for this dimension until another negative raw value flips
            // it back.
            if (prevDeltaNegative[dim]) next *= -1;
        }
        // Values are accumulated per dimension: with two dimensions, deltas alternate between x
        // and y.
        next += prev[dim];
        updateDimension(next);
        return next;
    }

    private int nextRawValue() throws Exception {
        char c = this.str.charAt(this.pos++);
        // A..J give 0..9 positive, K..S give 1..9 negative; 'J' itself counts as positive 9.
        // Example: "B23" is 123, "L5" is -25.
        boolean isNegative = 'J' < c;
        int next = c - (isNegative ? 'J' : 'A');
        // Stops at the first non-digit so the following letter or command is left for the next
        // read.
        while (hasNext() && isUnsigned(c = this.str.charAt(this.pos))) {
            next = next * 10 + (c - '0');
            this.pos++;
        }
        if (isNegative) next *= -1;
        return next;
    }

    /**
     * Any failure, including a command or end of string, yields defaultValue and still advances
     * the dimension so x/y stay aligned.
     */
    public int nextValue(int defaultValue) {
        try {
            return nextValue();
        } catch (Exception exc) {
            //Value skipped (in compression)
            updateDimension(defaultValue);
            return defaultValue;
        }
    }

    private void updateDimension(int next) {
        prev[currentDimension] = next;
        currentDimension = (currentDimension + 1) % dimensions;
    }

    public static boolean isSigned(char c) {
        return 'A' <= c && c <= 'S';
    }

    public static boolean isUnsigned(char c) {
        return '0' <= c && c <= '9';
    }

    /**
     * Get the next command.
     * @return The command character.
     * @throws Exception Next is not a command.
     */
    public char nextCommand() throws Exception {
        if (!nextIsCommand()) throw new Exception("Next is not a command");
        return this.str.charAt(this.pos++);
    }

    public int getPosition() {
        return this.pos;
    }

    public void seek(int pos) {
        // Seeking discards all delta state; decoding from an arbitrary position restarts from
        // initialValue.
        this.pos = pos;
        this.reset();
    }

    public void reset() {
        this.currentDimension = 0;
        this.prev = new int[dimensions];
        this.prevDeltaNegative = new boolean[dimensions];
        Arrays.fill(this.prev, this.initialValue);
        Arrays.fill(this.prevDeltaNegative, false);
    }
}
