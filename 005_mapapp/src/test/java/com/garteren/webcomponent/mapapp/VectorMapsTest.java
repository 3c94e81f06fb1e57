/*
 * Checks the /vectormaps endpoints: styles.json with its drawing order and caching, JSON tiles
 * with labels and timestamps, PNG tiles at 256 and 512 pixels including over-zoom, and fonts and
 * symbols. One shared server runs the default config. Tests that need theme, priority or
 * primary-source keys start their own MapappServer and stop it in finally. The helpers order(),
 * json() and png() fetch a path and assert on its status or content type before parsing, so a bad
 * answer fails with the path as message.
 */
package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garteren.vectormaps.DeltaElement;
import com.garteren.vectormaps.DeltaIterator;

/**
 * /vectormaps serves the sample map (sources base and overlay) configured by the vectormaps.*
 * keys of the webapp config.
 */
public class VectorMapsTest {
    static MapappServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = MapappServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void servesStylesTilesFontsAndSymbols() throws Exception {
        MapappServer.Answer styles = app.get("/vectormaps/styles.json");
        assertEquals("application/json;charset=utf-8", styles.contentType);
        JSONObject stylesJson = new JSONObject(styles.text());
        assertEquals("rgb(170,211,223)", stylesJson.getString("b"));
        // The symbols object maps each symbol file to an array; for shield.png it holds 1 and 2.
        assertEquals("[1,2]", stylesJson.getJSONObject("symbols").getJSONArray("shield.png").toString());
        // Merged, the styles of both sources interleave by tag; order() also asserts that
        // priorities run 1, 2, 3 in array order.
        assertEquals("land/base water/base water/overlay ferry/overlay road/base shield/base road/overlay city/base city/overlay",
                order(app, "/vectormaps/styles.json"));
        // unmerged, each source keeps its own order: base land is drawn first, not over everything
        assertEquals("water/overlay ferry/overlay road/overlay city/overlay land/base water/base road/base shield/base city/base",
                order(app, "/vectormaps/mergestyles_false/styles.json"));
        // Sending back the Last-Modified of the first answer must give 304.
        assertEquals(304, app.get("/vectormaps/styles.json", "If-Modified-Since", styles.header("Last-Modified")).status);

        // 2/1/1 is in both sources; labels in priority order, sent as UTF-8
        JSONObject tile = json(app, "/vectormaps/tile/2/1/1");
        assertEquals("[\"Köln\",\"Hauptstraße\"]", tile.getJSONArray("t").toString());
        // Prefixing the current timestamp from styles.json gives the same tile as no prefix; the
        // stale ts_0 gives an error object instead.
        assertEquals(tile.toString(), json(app, "/vectormaps/tile/ts_" + stylesJson.getString("timestamp") + "/2/1/1").toString());
        assertEquals("{\"Error\":\"The requested ID is no longer valid\"}", json(app, "/vectormaps/tile/ts_0/2/1/1").toString());
        // 2/0/0 holds no labels, so t is an empty array rather than missing.
        assertEquals("[]", json(app, "/vectormaps/tile/2/0/0").getJSONArray("t").toString());

        // Without a size segment a PNG tile is 256 pixels; a leading 512 doubles it.
        assertEquals(256, png("/vectormaps/tile/0/0/0.png").getWidth());
        assertEquals(512, png("/vectormaps/tile/512/0/0/0.png").getHeight());
        // over-zoom: a missing tile is the matching part of its nearest parent, also for x, y < 0
        assertPart("/vectormaps/tile/3/3/2.png", "/vectormaps/tile/512/2/1/1.png", 1, 0);
        // At zoom 3 there are 8 tiles per axis, and -5,-6 is expected to match 3,2, which lies 8
        // further on each axis, so it has the same parent and quarter.
        assertPart("/vectormaps/tile/3/-5/-6.png", "/vectormaps/tile/512/2/1/1.png", 1, 0);
        // 2,2 at zoom 2 halves to 1,1 at zoom 1 with remainders 0,0, the upper left quarter.
        assertPart("/vectormaps/tile/2/2/2.png", "/vectormaps/tile/512/1/1/1.png", 0, 0);

        MapappServer.Answer font = app.get("/vectormaps/fonts/dejavu_sans_condensed.typeface.js");
        assertEquals("application/javascript;charset=utf-8", font.contentType);
        assertTrue(font.text().startsWith("if (_typeface_js && _typeface_js.loadFace)"));
        MapappServer.Answer symbol = app.get("/vectormaps/symbols/shield@2x.png");
        assertEquals("image/png", symbol.contentType);
        // The served symbol must match the file under conf/vectormap/base/symbols byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(MapappServer.MODULE_DIR, "conf/vectormap/base/symbols/shield@2x.png").toPath()),
                symbol.body);
    }

    @Test
    public void themePrimarySourceAndIgnorePriorities() throws Exception {
        MapappServer themed = MapappServer.start("vectormaps.theme-path=" + new File(MapappServer.MODULE_DIR, "conf/vectormap-theme").getPath(),
                "vectormaps.ignore-priorities=true");
        try {
            JSONObject styles = json(themed, "/vectormaps/styles.json");
            assertEquals("rgb(200,225,235)", styles.getString("b"));
            JSONArray s = styles.getJSONArray("s");
            // similar compares the two JSON objects regardless of key order.
            assertTrue(s.getJSONObject(0).similar(new JSONObject("{'c':'rgb(232,240,220)','tag':'land','source':'base','priority':1}")));
            assertTrue(s.getJSONObject(3).similar(new JSONObject("{'disabled':true,'tag':'ferry','source':'overlay','priority':4}")));
            // the theme's symbols replace those of the sources
            assertArrayEquals(Files.readAllBytes(new File(MapappServer.MODULE_DIR, "conf/vectormap-theme/symbols/shield.png").toPath()),
                    themed.get("/vectormaps/symbols/shield.png").body);
            // elements stay in the order of the sources and their tiles
            int coordIdx = -1;
            // decodeElements unpacks the e string; coordIdx must count up from 0 with no gap or
            // swap, ending at 5 for six elements.
            for (DeltaElement e : DeltaIterator.decodeElements(json(themed, "/vectormaps/tile/2/1/1").getString("e")))
                assertEquals(++coordIdx, e.coordIdx);
            assertEquals(5, coordIdx);
        } finally {
            themed.stop();
        }
        // With primary-source=base the unmerged styles are labelled primary and secondary instead
        // of base and overlay, and the secondary ones come first, as overlay did before.
        MapappServer primary = MapappServer.start("vectormaps.primary-source=base");
        try {
            assertEquals("water/secondary ferry/secondary road/secondary city/secondary land/primary water/primary road/primary shield/primary city/primary",
                    order(primary, "/vectormaps/mergestyles_false/styles.json"));
        } finally {
            primary.stop();
        }
    }

    @Test
    public void symbolVariantFollowsTileSize() throws Exception {
        // the sample theme, but with a red shield@2x.png, so the two variants of the A3 shield on 2/2/1 differ
        File theme = Files.createTempDirectory("theme").toFile();
        File sample = new File(MapappServer.MODULE_DIR, "conf/vectormap-theme");
        new File(theme, "symbols").mkdir();
        for (String name : new String[] { "styles.json", "symbols/shield.png" })
            Files.copy(new File(sample, name).toPath(), new File(theme, name).toPath());
        BufferedImage red = new BufferedImage(32, 20, BufferedImage.TYPE_INT_RGB);
        red.setRGB(0, 0, 32, 20, TileTest.filled(32 * 20, 0xffff0000), 0, 32);
        ImageIO.write(red, "png", new File(theme, "symbols/shield@2x.png"));
        MapappServer themed = MapappServer.start("vectormaps.theme-path=" + theme.getPath());
        try {
            // The 256 tile has no pure red pixels and the 512 tile some, so only the larger size
            // draws the @2x variant.
            assertEquals(0, reds(themed, "/vectormaps/tile/256/2/2/1.png"));
            assertTrue(reds(themed, "/vectormaps/tile/512/2/2/1.png") > 0);
        } finally {
            themed.stop();
        }
    }

    /** the number of pure red pixels in the PNG tile at path */
    private static int reds(MapappServer server, String path) throws Exception {
        BufferedImage img = png(server, path);
        int reds = 0;
        for (int rgb : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()))
            reds += rgb == 0xffff0000 ? 1 : 0;
        return reds;
    }

    private static JSONObject json(MapappServer server, String path) throws Exception {
        MapappServer.Answer a = server.get(path);
        assertEquals(path, 200, a.status);
        return new JSONObject(a.text());
    }

    /** tag/source of the styles in drawing order */
    private static String order(MapappServer server, String path) throws Exception {
        StringBuilder order = new StringBuilder();
        JSONArray styles = json(server, path).getJSONArray("s");
        for (int i = 0; i < styles.length(); i++) {
            JSONObject style = styles.getJSONObject(i);
            // Each priority must equal its array index plus one, so the array order is the drawing
            // order.
            assertEquals(i + 1, style.getInt("priority"));
            // The separator is left out before the first entry.
            order.append(i == 0 ? "" : " ").append(style.getString("tag")).append('/').append(style.getString("source"));
        }
        return order.toString();
    }

    private static BufferedImage png(String path) throws Exception {
        return png(app, path);
    }

    private static BufferedImage png(MapappServer server, String path) throws Exception {
        MapappServer.Answer a = server.get(path);
        // The type is checked before decoding, since ImageIO.read returns null for data it has no
        // reader for.
        assertEquals(path, "image/png", a.contentType);
        return ImageIO.read(new ByteArrayInputStream(a.body));
    }

    /** The tile at path is the part (partX, partY) of the parent tile drawn at 512 pixels. */
    private static void assertPart(String path, String parent512, int partX, int partY) throws Exception {
        BufferedImage tile = png(path), parent = png(parent512);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++)
                assertEquals(path + " " + x + "," + y, parent.getRGB(256 * partX + x, 256 * partY + y), tile.getRGB(x, y));
    }
}
