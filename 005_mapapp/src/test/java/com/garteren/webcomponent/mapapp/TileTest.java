/*
 * Drives MapServlet and DebugMapServlet through HTTP GETs on one shared webapp, and on a few extra
 * instances started with their own config keys. Each test checks the returned image (status, type,
 * size, alpha, colour counts) and the XML request the renderer last sent to the StandInServer's
 * xMap path. The shared instance gets a generated watermark, URL fallback and two auto-selected
 * backends. Tests that need other keys start their own MapappServer and stop it in a finally
 * block. Since xmap() only sees the most recent request, each assertXMap has to follow right after
 * the get whose rendering it checks.
 */
package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.StandInServer;

/** Map tiles and DebugMapServlet, rendered by XMapRenderer against the xMap stand-in. */
public class TileTest {
    /**
     * BOX spans 10000 units each way over 256x256 pixels, so one pixel is 39.0625 units; the
     * padding and rotation checks below derive their expected coordinates from this.
     */
    static final String BOX = "left=800000&top=5000000&right=810000&bottom=4990000&width=256&height=256";
    static final String TILE = "/MapServlet?" + BOX;
    static MapappServer app;
    /**
     * Written once in start() and reused by the tests that start their own servers, so their tiles
     * carry the same 40x20 watermark.
     */
    static File watermark;

    @BeforeClass
    public static void start() throws Exception {
        // a real watermark: 40x20 opaque white
        watermark = File.createTempFile("watermark", ".png");
        watermark.deleteOnExit();
        BufferedImage w = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        // Fills all 800 pixels in one call; the scan size 40 is the image width.
        w.setRGB(0, 0, 40, 20, filled(40 * 20, 0xffffffff), 0, 40);
        ImageIO.write(w, "png", watermark);
        // Each argument is one key=value config entry; backendAutoSelect gives each backend a box,
        // and the profile key gives group pg1 the background profile bg-east checked in
        // backendAutoSelect().
        app = MapappServer.start("watermarkFile=" + watermark.getPath(), "mapServerURLFallback=true",
                "backendAutoSelect=pg1@east,2000000,6000000,3000000,4000000;wms,-1000000,6000000,0,4000000",
                "xmap.profile.background.pg1=bg-east");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     * Returns n copies of argb; VectorMapsTest also uses it for its red symbol.
     */
    static int[] filled(int n, int argb) {
        int[] a = new int[n];
        Arrays.fill(a, argb);
        return a;
    }

    /**
     * The status is asserted first, with the body as message, so a server error shows its text
     * instead of failing later in the image decode.
     */
    static BufferedImage image(MapappServer.Answer a, int width, int height) throws IOException {
        assertEquals(a.text(), 200, a.status);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(a.body));
        assertEquals(width, img.getWidth());
        assertEquals(height, img.getHeight());
        return img;
    }

    /**
     * Only the latest request to the xMap path is returned, so it reflects the most recent
     * rendering call alone.
     */
    static String xmap(MapappServer server) {
        return server.standIn.lastRequest(StandInServer.XMAP_PATH);
    }

    /**
     * The request is fetched again for each part, so the failure message shows the full XML.
     */
    static void assertXMap(MapappServer server, String... parts) {
        for (String part : parts)
            assertTrue(part + " in " + xmap(server), xmap(server).contains(part));
    }

    @Test
    public void backgroundTileWatermarkedAndCachedForegroundTileTransparent() throws Exception {
        MapappServer.Answer bg = app.get(TILE + "&hiddenLayers=Town");
        assertEquals("image/gif", bg.contentType);
        BufferedImage img = image(bg, 256, 256);
        assertXMap(app, "<renderMapBoundingBox", "<point x=\"800000.0\" y=\"5000000.0\"/>", "format=\"GIF\" width=\"256\"",
                "key=\"Profile\" value=\"ajax-bg\"");
        // opaque; the watermark lands four times (one per quarter) on the stand-in's one-coloured map
        Map<Integer, Integer> colours = new HashMap<>();
        // Every pixel must be opaque; the counts per colour feed the check below.
        for (int rgb : img.getRGB(0, 0, 256, 256, null, 0, 256)) {
            assertEquals(0xff, rgb >>> 24);
            colours.merge(rgb, 1, Integer::sum);
        }
        // The largest colour count belongs to the map colour: 256*256 = 65536 pixels minus four
        // watermarks of 40*20 = 800 gives 62336.
        assertEquals(256 * 256 - 4 * 40 * 20, (int) colours.values().stream().max(Integer::compare).get());
        assertTrue(bg.header("Expires") != null && bg.header("Last-Modified") != null);
        // The xMap request count is taken here so the conditional request below can be shown to
        // cause no new rendering.
        int asked = app.standIn.requestCount(StandInServer.XMAP_PATH);
        // Sends the earlier Last-Modified back as If-Modified-Since; the 304 with an unchanged
        // count shows the answer came without asking xMap again.
        MapappServer.Answer cached = app.get(TILE + "&hiddenLayers=Town", "If-Modified-Since", bg.header("Last-Modified"));
        assertEquals(304, cached.status);
        assertEquals(asked, app.standIn.requestCount(StandInServer.XMAP_PATH));

        // A foreground tile (visible layers, transparent) gets no-cache and keeps alpha 0 where
        // nothing is drawn.
        MapappServer.Answer fg = app.get(TILE + "&visibleLayers=Town&transparent=true");
        assertEquals("image/gif", fg.contentType);
        assertEquals("no-cache", fg.header("Cache-Control"));
        assertEquals(0, image(fg, 256, 256).getRGB(10, 10) >>> 24);
        assertXMap(app, "key=\"Profile\" value=\"ajax-fg\"");
    }

    /** a watermarked background tile over the west edge of the clip rect: transparent left of the edge,
     *  map and watermark right of it */
    static void assertWatermarkedOverClipEdge(BufferedImage img, int edge) {
        // Pixels within two of the edge are skipped in both loops, so a pixel or two of rounding
        // in where the edge falls does not fail the check.
        Map<Integer, Integer> colours = new HashMap<>();
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < edge - 2; x++)
                assertEquals(x + "," + y, 0, img.getRGB(x, y) >>> 24);
            for (int x = edge + 2; x < 256; x++)
                colours.merge(img.getRGB(x, y), 1, Integer::sum);
        }
        // opaque: the map's colour and the watermark's
        assertEquals(colours.toString(), 2, colours.size());
        for (int rgb : colours.keySet())
            assertEquals(0xff, rgb >>> 24);
    }

    @Test
    public void watermarkedTileOverTheClipEdge() throws Exception {
        // the world's west edge, the default clip rect, runs through x = 128; the watermarks cover both sides
        MapappServer.Answer a = app.get("/MapServlet?left=-20515087&top=1000000&right=-19515087&bottom=0&width=256&height=256");
        assertEquals("image/gif", a.contentType);
        assertWatermarkedOverClipEdge(image(a, 256, 256), 128);
    }

    @Test
    public void satAndRotatedTiles() throws Exception {
        // Sat tiles hide the vector layers; the xMap check comes straight after, since a later get
        // would replace the request it reads.
        image(app.get(TILE + "&sat=true&hiddenLayers=Town,Street,Background"), 256, 256);
        assertXMap(app, "format=\"JPG\"", "imageParameter=\"quality:60\"", "name=\"aerial\"", "value=\"ajax-av\"");
        // With angle=30 a rotated request is sent, centred on the box middle: (800000+810000)/2 =
        // 805000 and (5000000+4990000)/2 = 4995000.
        image(app.get(TILE + "&hiddenLayers=Town&angle=30"), 256, 256);
        assertXMap(app, "<renderMapRot", "angle=\"30\"", "x=\"805000\" y=\"4995000\"");
    }

    @Test
    public void dummySatTileIsTheBundledPlaceholder() throws Exception {
        // A separate server with useDummySatImage, so sat tiles come from the bundled placeholder
        // rather than from a rendering.
        MapappServer dummy = MapappServer.start("watermarkFile=" + watermark.getPath(), "useDummySatImage=true");
        try {
            // the blank placeholder under the white watermark, read once and then served from the copy
            for (int i = 0; i < 2; i++)
                for (int rgb : image(dummy.get(TILE + "&sat=true&hiddenLayers=Town"), 256, 256).getRGB(0, 0, 256, 256, null, 0, 256))
                    assertEquals(0xffffffff, rgb);
        } finally {
            dummy.stop();
        }
    }

    @Test
    public void parameterForms() throws Exception {
        // The same box in three URL forms: query parameters, alternating /X/name/Y/value segments,
        // and name_value segments; each form sets its own size, given in sizes at the same index.
        String[] forms = { TILE + "&hiddenLayers=Town",
                "/MapServlet/X/left/Y/800000/X/top/Y/5000000/X/right/Y/810000/X/bottom/Y/4990000/X/width/Y/200/X/height/Y/100/X/hiddenLayers/Y/Town",
                "/MapServlet/left_800000/top_5000000/right_810000/bottom_4990000/width_300/height_150/hiddenLayers_Town" };
        int[][] sizes = { { 256, 256 }, { 200, 100 }, { 300, 150 } };
        for (int i = 0; i < forms.length; i++) {
            // The xMap check follows each request because it reads only the last one; the
            // bottom-right corner 810000,4990000 must come through unchanged in all three forms.
            image(app.get(forms[i]), sizes[i][0], sizes[i][1]);
            assertXMap(app, "width=\"" + sizes[i][0] + "\" height=\"" + sizes[i][1] + "\"", "value=\"ajax-bg\"",
                    "<point x=\"810000.0\" y=\"4990000.0\"/>");
        }
    }

    @Test
    public void hints() throws Exception {
        // Two hints joined by a URL-encoded '|' (%7C): an icon at the box centre and a line across
        // the box diagonal whose 255.0.0 becomes red=255, green=0, blue=0 in the request.
        image(app.get(TILE + "&visibleLayers=Town&transparent=true"
                + "&hint=bm:xx:icon1.png,805000,4995000%7Cline:255.0.0:800000,5000000,810000,4990000"), 256, 256);
        assertXMap(app, "name=\"icon1.png\"><position><point x=\"805000\" y=\"4995000\"",
                "<PlainPoint x=\"800000\" y=\"5000000\"/><PlainPoint x=\"810000\" y=\"4990000\"/>",
                "<color blue=\"0\" green=\"0\" red=\"255\" />");

        // registered in the session by MapService.registerHint, then named by its id; complete: nothing transparent
        MapappServer.Answer rpc = app.request("POST", "/map.qxrpc", "application/json", ("{\"service\":"
                + "\"com.garteren.webcomponent.map.MapService\",\"method\":\"registerHint\",\"id\":1,"
                + "\"params\":[\"h1\",\"bm:xx:icon2.png,801000,4999000|complete\"]}").getBytes());
        // The RPC must succeed before the tile request can name the hint as h1; a failed call
        // shows its body.
        assertEquals(rpc.text(), 200, rpc.status);
        // Same layers and transparency as the first hint request; only the hint, now given by id,
        // differs.
        BufferedImage img = image(app.get(TILE + "&visibleLayers=Town&transparent=true&hint=h1"), 256, 256);
        assertXMap(app, "name=\"icon2.png\"", "name=\"Background\" visible=\"true\"", "name=\"Street\" visible=\"true\"");
        assertEquals(0xff, img.getRGB(200, 200) >>> 24);
    }

    @Test
    public void backendAutoSelect() throws Exception {
        // in the box of backend east: its default profile group pg1 names the background profile
        image(app.get("/MapServlet?left=2400000&top=5000000&right=2410000&bottom=4990000&width=256&height=256"
                + "&hiddenLayers=Town"), 256, 256);
        // The point 2400000,5000000 lies between 2000000 and 3000000 and between 4000000 and
        // 6000000, the box given for east in start().
        assertXMap(app, "value=\"bg-east\"");
        // in the box of backend wms, which has its own renderer (mapRenderer.wms in the sample config)
        int wms = app.standIn.requestCount(StandInServer.WMS_PATH);
        // -500000 lies between -1000000 and 0, inside the wms box; this tile must add exactly one
        // request to the WMS path.
        image(app.get("/MapServlet?left=-500000&top=5000000&right=-490000&bottom=4990000&width=256&height=256"
                + "&hiddenLayers=Town"), 256, 256);
        assertEquals(wms + 1, app.standIn.requestCount(StandInServer.WMS_PATH));
    }

    @Test
    public void pngTilesPaddedAndClipped() throws Exception {
        // Its own server with PNG output, 16 pixels of padding, and a clip rect whose west edge is
        // at -20000000.
        MapappServer png = MapappServer.start("mapImageFormat=PNG", "mapTilePadding=16", "watermarkFile=" + watermark.getPath(),
                "mapClipRect=-20000000,10000000,20000000,-10000000");
        try {
            // background tile: rendered with 16 pixels more on each side, cut back to the asked size
            MapappServer.Answer bg = png.get(TILE + "&hiddenLayers=Town");
            assertEquals("image/png", bg.contentType);
            assertEquals(0xff, image(bg, 256, 256).getRGB(0, 0) >>> 24);
            // 16 pixels at 39.0625 units each is 625 units, so the rendering is 256+32 = 288
            // pixels wide and its top-left moves from 800000,5000000 to 799375,5000625.
            assertXMap(png, "format=\"PNG\" width=\"288\" height=\"288\"", "<point x=\"799375.0\" y=\"5000625.0\"/>");

            MapappServer.Answer fg = png.get(TILE + "&visibleLayers=Town&transparent=true");
            assertEquals("image/png", fg.contentType);
            assertEquals(0, image(fg, 256, 256).getRGB(10, 10) >>> 24);
            // Foreground tiles are rendered at the asked 256x256, without padding.
            assertXMap(png, "width=\"256\" height=\"256\"");

            // over the west edge of the clip rect: rendered up to the edge, the rest stays transparent
            BufferedImage img = image(png.get("/MapServlet?left=-20100000&top=5000000&right=-19900000&bottom=4800000"
                    + "&width=256&height=256&visibleLayers=Town&transparent=true&hint=complete"), 256, 256);
            // The box is 200000 units over 256 pixels, 781.25 units per pixel; the edge at
            // -20000000 is 100000 units from the left, or 128 pixels, so only the 128 pixels east
            // of it are rendered, starting at -2.0E7.
            assertXMap(png, "<point x=\"-2.0E7\" y=\"5000000.0\"/>", "width=\"128\" height=\"256\"");
            // Pixel 100 lies west of the edge and stays transparent; pixel 150 lies east of it and
            // is drawn.
            assertEquals(0, img.getRGB(100, 100) >>> 24);
            assertEquals(0xff, img.getRGB(150, 100) >>> 24);
            // The same box as a plain background tile must carry the watermark on both sides of
            // the edge.
            MapappServer.Answer watermarked = png.get("/MapServlet?left=-20100000&top=5000000&right=-19900000&bottom=4800000"
                    + "&width=256&height=256");
            assertEquals("image/png", watermarked.contentType);
            assertWatermarkedOverClipEdge(image(watermarked, 256, 256), 128);
        } finally {
            png.stop();
        }
    }

    @Test
    public void restrictedUseRefusesSatAndTransparentTiles() throws Exception {
        File tokens = File.createTempFile("tokens", ".properties");
        tokens.deleteOnExit();
        Files.write(tokens.toPath(), "abc;127.0.0.1=user1\n".getBytes());
        // Started with the token file under authfile.path; a plain background tile is still
        // served, while sat and transparent tiles are refused.
        MapappServer auth = MapappServer.start("authfile.path=" + tokens.getPath());
        try {
            image(auth.get(TILE + "&hiddenLayers=Town"), 256, 256);
            // The count is taken after the allowed tile, so the loop can show that the refused
            // requests never reach xMap.
            int asked = auth.standIn.requestCount(StandInServer.XMAP_PATH);
            for (String tile : new String[] { TILE + "&sat=true", TILE + "&visibleLayers=Town&transparent=true" }) {
                MapappServer.Answer refused = auth.get(tile);
                assertEquals(500, refused.status);
                assertTrue(refused.text().contains("unauthorized access to protected layer"));
            }
            assertEquals(asked, auth.standIn.requestCount(StandInServer.XMAP_PATH));
        } finally {
            auth.stop();
        }
    }

    @Test
    public void debugMapServletLogsToStdout() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each print reach log at once; the real stdout is put back in finally
        // before any assertion, so failures print as usual.
        System.setOut(new PrintStream(log, true));
        MapappServer.Answer a;
        try {
            // DebugMapServlet takes the same parameters as MapServlet, and the ajax-bg profile
            // checked below shows the same background rendering.
            a = app.get("/DebugMapServlet?" + BOX + "&hiddenLayers=Town");
        } finally {
            System.setOut(out);
        }
        assertEquals("image/gif", a.contentType);
        image(a, 256, 256);
        assertXMap(app, "value=\"ajax-bg\"");
        assertTrue(log.toString(), log.toString().contains("DEBUG: Image format: GIF (256x256); image size: "));
    }
}
