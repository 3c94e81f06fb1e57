package com.garteren.vectormaps;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The letter-plus-digits delta coding of tile coordinates, elements and styles. */
public class DeltaCodingTest {

    @Test
    public void decodesCoordinates() throws Exception {
        // C5 K3: x=25, y=-13 and y deltas negative from now on; E: x+4, y left out (same y);
        // ',' is a step, so B B (x+1, y-1) is a move again; ':' starts the next sequence
        List<List<DeltaCoord>> coords = DeltaIterator.decodeCoords("C5K3E,BB:");
        assertEquals(2, coords.size());
        assertEquals("m25,-13 l29,-13 m30,-14", coordString(coords.get(0)));
        // The trailing ':' opens a second sequence that stays empty.
        assertEquals("", coordString(coords.get(1)));
    }

    @Test
    public void encodesAndDecodesElementsAndStyles() throws Exception {
        List<DeltaElement> elements = Arrays.asList(new DeltaElement('p', 0, 0), new DeltaElement('l', 1, 1),
                new DeltaElement('t', 1, 2), new DeltaElement('l', 0, 5), new DeltaElement('p', 12, 6),
                new DeltaElement('p', 13, 18));
        // deltas of 1 are left out, and a lone style delta means a coordinate delta of 1
        String encoded = DeltaStringBuilder.encodeElements(elements);
        assertEquals("pltAlKDpB2pBB2", encoded);
        List<DeltaElement> decoded = DeltaIterator.decodeElements(encoded);
        assertEquals(elements.size(), decoded.size());
        // Command, style index and coordinate index are compared as one string per element, so a
        // mismatch shows all three.
        for (int i = 0; i < elements.size(); i++)
            assertEquals(elements.get(i).cm + " " + elements.get(i).styleIdx + " " + elements.get(i).coordIdx,
                    decoded.get(i).cm + " " + decoded.get(i).styleIdx + " " + decoded.get(i).coordIdx);

        List<Integer> styles = Arrays.asList(3, 5, 4, 25, 15);
        // Styles use the same delta coding, and the list must decode back to itself in its order.
        assertEquals("DCKC1K0", DeltaStringBuilder.encodeStyles(styles));
        assertEquals(styles, DeltaIterator.decodeStyles("DCKC1K0"));
    }

    /**
     * Each point is printed as its command letter plus x,y, joined by spaces. An empty list gives
     * "".
     */
    private static String coordString(List<DeltaCoord> coords) {
        List<String> result = new ArrayList<>();
        for (DeltaCoord c : coords)
            result.add(c.cm + "" + c.x + "," + c.y);
        return String.join(" ", result);
    }
}
