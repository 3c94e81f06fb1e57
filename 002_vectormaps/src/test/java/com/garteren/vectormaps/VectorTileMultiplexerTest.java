package com.garteren.vectormaps;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Style merge order and label collision removal when tiles of two sources a and b are merged. */
public class VectorTileMultiplexerTest {
    private static final String A = "{'b':'rgb(1,1,1)','s':[{'tag':'land','priority':1},{'tag':'water','priority':2},{'tag':'road','priority':3}]}";
    /**
     * b shares the tags water and road with a, so merging has styles to interleave.
     */
    private static final String B = "{'s':[{'tag':'water','priority':1,'c':'blue'},{'tag':'road','priority':2,'c':'red'}]}";

    @Test
    public void mergesStylesInOrder() {
        // merged: a style of b goes before a's style of the same tag
        assertEquals("land/a water/b water/a road/b road/a", order(multiplexer(true, null, A, B)));
        // unmerged: b follows a, each in its own order (b is processed second)
        assertEquals("land/a water/a road/a water/b road/b", order(multiplexer(false, null, A, B)));
        // With b as primary, sources are named primary and secondary instead of a and b. b's
        // styles still come last.
        assertEquals("land/secondary water/secondary road/secondary water/primary road/primary",
                order(multiplexer(false, "b", A, B)));
    }

    @Test
    public void removesOverlappingLabels() throws Exception {
        // "Aa" (size 10) at 0,0 and "Bb" (size 12) at 36/2=18,0 overlap only through their halos
        String a = "{'s':[{'tag':'city','s':10,'haloradius':5}]}";
        String b = "{'s':[{'tag':'city','s':12,'haloradius':5}]}";
        JSONObject[] tiles = { new JSONObject("{'c':'AA','e':'t','s':'A','t':['Aa']}"),
                new JSONObject("{'c':'D6A','e':'t','s':'A','t':['Bb']}") };
        String[] sources = { "a", "b" };
        // the smaller font loses
        assertEquals("[\"Bb\"]", multiplexer(true, null, a, b).getMultiplexedTile(sources, tiles).getJSONArray("t").toString());
        // a primary label beats a secondary one
        assertEquals("[\"Aa\"]", multiplexer(true, "a", a, b).getMultiplexedTile(sources, tiles).getJSONArray("t").toString());
        // without halo they do not overlap
        a = a.replace("5}", "0}");
        b = b.replace("5}", "0}");
        assertEquals(2, multiplexer(true, null, a, b).getMultiplexedTile(sources, tiles).getJSONArray("t").length());
    }

    private static VectorTileMultiplexer multiplexer(boolean mergeStyles, String primarySource, String a, String b) {
        // Only merge mode and primary source vary. The other arguments are the same in every test.
        VectorTileMultiplexer multiplexer = new VectorTileMultiplexer(mergeStyles, primarySource, null, false, false);
        multiplexer.addGlobalStyle("a", a);
        multiplexer.addGlobalStyle("b", b);
        // Called once both sources are added. Merged styles and tiles are read only after this.
        multiplexer.multiplexGlobalStyles();
        return multiplexer;
    }

    private static String order(VectorTileMultiplexer multiplexer) {
        // Lists the merged styles as tag/source, in the order of the merged array.
        JSONArray styles = multiplexer.getMultiplexedGlobalStyles().getJSONArray("s");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < styles.length(); i++)
            order.append(i == 0 ? "" : " ").append(styles.getJSONObject(i).getString("tag")).append('/')
                    .append(styles.getJSONObject(i).getString("source"));
        return order.toString();
    }
}
