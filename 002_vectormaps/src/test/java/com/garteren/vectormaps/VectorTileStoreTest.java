/*
 * Runs one VectorTileStore over the base map directory of the map application and checks the
 * styles JSON with its symbol list, the best symbol scale, tile lookup as JSON and as written
 * bytes, and that symbol files are copied byte for byte.
 */
package com.garteren.vectormaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** VectorTileStore reads styles, tiles and symbols of one map directory. */
public class VectorTileStoreTest {
    /**
     * Resolved from the basedir system property, or from the working directory when it is unset.
     */
    private static final File MAP_DIR = new File(System.getProperty("basedir", "."), "../005_mapapp/conf/vectormap/base");

    @Test
    public void readsStylesTilesAndSymbols() throws Exception {
        VectorTileStore store = new VectorTileStore(MAP_DIR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.writeStylesJson(out);
        JSONObject styles = new JSONObject(out.toString("utf-8"));
        assertEquals(5, styles.getJSONArray("s").length());
        assertEquals("[1,2]", styles.getJSONObject("symbols").getJSONArray("shield.png").toString());
        // shield.png exists at factors 1 and 2, so a wanted factor of 1.5 is served at 2.0, and
        // its @2x file is 32 pixels wide.
        assertEquals(2.0, store.getSymbolProvider().getBestSymbolFactor("shield.png", 1.5), 0);
        assertEquals(32, store.getSymbolProvider().getSymbol("shield@2x.png").getWidth());

        assertEquals("[\"Köln\"]", store.getTileJson(2, 1, 1).getJSONArray("t").toString());
        assertEquals("[\"A3\"]", store.getTileJson(2, 2, 1).getJSONArray("t").toString());
        assertNull(store.getTileJson(2, 0, 0));
        out.reset();
        store.writeTile(out, 1, 1, 1);
        assertEquals("[\"München\"]", new JSONObject(out.toString("utf-8")).getJSONArray("t").toString());

        out.reset();
        store.writeSymbol(out, "shield.png");
        assertArrayEquals(Files.readAllBytes(new File(MAP_DIR, "symbols/shield.png").toPath()), out.toByteArray());
    }
}
