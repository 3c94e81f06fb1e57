package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.StandInServer;

/**
 * MapService, PrintService and ServerLogService: JSON-RPC through MapRpcServlet on
 * *.qxrpc, called as qx.io.remote.Rpc calls them (POST of {"service","method","id","params"},
 * instance id in the URL's instanceId parameter).
 */
public class RpcTest {
    /**
     * Service name used in the service member of map calls.
     */
    static final String MAP = "com.garteren.webcomponent.map.MapService";
    static final String PRINT = "com.garteren.webcomponent.map.printing.PrintService";
    /**
     * A 64x64 tile whose bounds, x 930000..934000 and y 6268000..6272000, hold the route hint and
     * the sample POI used below.
     */
    static final String TILE = "/MapServlet?left=930000&top=6272000&right=934000&bottom=6268000&width=64&height=64";
    static MapappServer app;
    /**
     * Counts the xLocate requests of the flaky backend and breaks off every answer.
     */
    static MapappServer.BreakingServer brokenLocator;

    @BeforeClass
    public static void start() throws Exception {
        brokenLocator = new MapappServer.BreakingServer();
        // locateServerMaxConnections=1 with a 1000 ms wait means a connection that was not
        // returned would stop the second flaky call from reaching brokenLocator. maxPrintImages=2
        // sets the limit that the eviction check relies on.
        app = MapappServer.start("showWatermark=false", "copyright.message.pro=(c) pro edition",
                "locateServerURL.flaky=" + brokenLocator.url(), "locateServerMaxConnections=1", "locateServerConnectionManagerTimeout=1000",
                "customPOIs=cpoi,com.garteren.webcomponent.map.sample.SamplePOIProvider", "maxPrintImages=2",
                "customSessionIdHeader=X-Session-Id", "locator.broken=no.such.Locator");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        brokenLocator.socket.close();
    }

    /**
     * Sends the varargs as the params array, element by element, with id 7. It asserts status 200
     * and the echoed id, then returns the parsed answer whether it holds a result or an error.
     */
    static JSONObject call(MapappServer server, String path, String service, String method, Object... params)
            throws IOException {
        String body = new JSONObject().put("service", service).put("method", method).put("id", 7)
                .put("params", new JSONArray((Object) params)).toString();
        MapappServer.Answer a = server.request("POST", path, "application/json", body.getBytes(StandardCharsets.UTF_8));
        assertEquals(a.text(), 200, a.status);
        JSONObject answer = new JSONObject(a.text());
        assertEquals(7, answer.getInt("id"));
        return answer;
    }

    static Object result(JSONObject answer) {
        assertTrue(answer.toString(), answer.has("result"));
        // A JSON null result becomes Java null, so methods without a value can be checked with
        // assertNull.
        return answer.isNull("result") ? null : answer.get("result");
    }

    static String error(JSONObject answer) {
        assertTrue(answer.toString(), answer.has("error"));
        // Only the message is returned; error codes are never compared.
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void mapServiceAnswersFromConfigSessionAndStandIns() throws Exception {
        // A null edition and an unknown one both give the base message; only pro has a line of its
        // own.
        assertEquals("(c) sample map data", result(call(app, "/map.qxrpc", MAP, "getCopyrightMessage", JSONObject.NULL)));
        assertEquals("(c) pro edition", result(call(app, "/map.qxrpc", MAP, "getCopyrightMessage", "pro")));
        assertEquals("(c) sample map data", result(call(app, "/map.qxrpc", MAP, "getCopyrightMessage", "none")));
        assertEquals("sample", result(call(app, "/map.qxrpc", MAP, "getMapVersion")));

        // a registered hint is used by the next tile request naming it
        assertEquals("route", result(call(app, "/map.qxrpc", MAP, "registerHint", "route",
                "line:255.0.0:930500,6270000,933500,6270000")));
        // The hint name plus transparent=true makes the tile request carry the registered line,
        // seen as line-hints in the xMap request.
        assertEquals(200, app.get(TILE + "&transparent=true&hint=route").status);
        assertTrue(app.standIn.lastRequest(StandInServer.XMAP_PATH).contains("line-hints"));

        // POIs of a tile answer, by its imageId
        assertEquals(200, app.get(TILE + "&imageId=img5&poiCategories=cpoi").status);
        // getPOIs returns the POIs gathered when the tile with imageId img5 was drawn.
        JSONArray pois = (JSONArray) result(call(app, "/map.qxrpc", MAP, "getPOIs", "img5"));
        assertEquals(1, pois.length());
        // A delta of 0 demands the exact coordinate, which lies inside TILE.
        assertEquals(932000, pois.getJSONObject(0).getDouble("x"), 0);
        assertTrue(pois.getJSONObject(0).getString("description").startsWith("SamplePOI-0#"));
        assertEquals(0, ((JSONArray) result(call(app, "/map.qxrpc", MAP, "getPOIs", "other"))).length());

        // the nearest address of the xLocate stand-in; locator.<backend> picks the locator
        JSONObject address = (JSONObject) result(call(app, "/map.qxrpc", MAP, "locationToAddress", 932400, 6270100));
        assertEquals("Karlsruhe", address.getString("city"));
        assertEquals("Schlossbezirk", address.getString("street"));
        // locator.broken names a class that does not exist, and the error message carries that
        // class name.
        assertTrue(error(call(app, "/map.qxrpc?backendServer=broken", MAP, "locationToAddress", 1, 2))
                .contains("no.such.Locator"));
        // an xLocate answer that breaks off is an error, and its connection goes back to the pool
        for (int i = 0; i < 2; i++)
            error(call(app, "/map.qxrpc?backendServer=flaky", MAP, "locationToAddress", 1, 2));
        // Both calls arrived, so the single pooled connection was free again within the one-second
        // wait after the first failure.
        assertEquals(2, brokenLocator.requests.get());
        // This webapp keeps sessions, so the stateless variant is refused with Wrong mode.
        assertTrue(error(call(app, "/map.qxrpc", MAP, "getPOIsStateless", "left=1")).contains("Wrong mode"));
    }

    /**
     * Each command is {method, params...}. The method name is split off and the rest sent as
     * params to the print with this instanceId, and every call must return null.
     */
    static void print(String instanceId, Object[]... commands) throws IOException {
        for (Object[] c : commands) {
            Object[] params = new Object[c.length - 1];
            System.arraycopy(c, 1, params, 0, params.length);
            assertNull(result(call(app, "/.qxrpc?instanceId=" + instanceId, PRINT, (String) c[0], params)));
        }
    }

    /**
     * Fetches a finished print through MapServlet's printimg request; the status must be 200
     * before decoding.
     */
    static BufferedImage printImage(String printId) throws IOException {
        MapappServer.Answer a = app.get("/MapServlet?special=printimg&printId=" + printId);
        assertEquals(200, a.status);
        return ImageIO.read(new ByteArrayInputStream(a.body));
    }

    /**
     * An 8x8 opaque PNG of one colour, used as an upload that is drawn into prints.
     */
    static byte[] png(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void printServiceDrawsIntoThePrintImage() throws Exception {
        MapappServer.Answer tile = app.get(TILE);
        // The tile's colour at (5,5) without alpha, compared later with the tile drawn into the
        // print by its own URL.
        int tileColour = ImageIO.read(new ByteArrayInputStream(tile.body)).getRGB(5, 5) & 0xFFFFFF;

        // begin sets the print to 200x100, which the width and height asserts check.
        print("p1", new Object[] { "begin", 200, 100 });
        // a posted image, named by its file name, for the print with this printId
        String boundary = "b0undary";
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"printImage\"; filename=\"green.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        form.write(png(Color.GREEN));
        form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // The printId query names the print the upload belongs to, and the file name green.png is
        // how drawImage refers to it.
        assertEquals(200, app.request("POST", "/MapServlet?printId=p1", "multipart/form-data; boundary=" + boundary,
                form.toByteArray()).status);

        // Traced: a red rect at x 10..40, y 10..30; a blue 4 px line along y 10 from x 50 to 90;
        // and a yellow rect 0..40 moved by 100 to x 100..140, y 50..60, clipped to x 100..120.
        // After restore come a white square at 0..10, 90..100 and text at 150,10, then green.png
        // at 10,60 and the tile at 50,60, both drawn 16x16.
        print("p1", new Object[][] {
            { "setFillStyle", 255, 0, 0, 255 }, { "beginPath" }, { "rect", 10, 10, 30, 20 }, { "fill" },
            { "setStrokeStyle", 0, 0, 255, 255 }, { "setLineWidth", 4 }, { "setLineCap", "round" }, { "setLineJoin", "bevel" },
            { "beginPath" }, { "moveTo", 50, 10 }, { "lineTo", 90, 10 }, { "stroke" },
            { "save" }, { "setTransform", 1, 0, 0, 1, 100, 0 }, { "setClipRect", 0, 0, 20, 100 },
            { "setFillStyle", 255, 255, 0, 255 }, { "beginPath" }, { "rect", 0, 50, 40, 10 }, { "fill" },
            { "clearClipRect" }, { "restore" },
            { "setFillStyle", 255, 255, 255, 255 }, { "beginPath" }, { "rect", 0, 90, 10, 10 }, { "fill" },
            { "setGlobalAlpha", 1.0 }, { "setFontFamily", "Arial" }, { "setFontStyle", "bold" }, { "setFontSize", 14 },
            { "setTextAlignment", 1 | 16 }, { "setStrokeStyle", 255, 255, 255, 255 }, { "drawText", "Hi", 150, 10 },
            { "drawImage", "green.png", 0, 0, -1, -1, 10, 60, 16, 16 },
            { "drawImage", app.url(TILE), 0, 0, -1, -1, 50, 60, 16, 16 }, { "end" } });

        BufferedImage image = printImage("p1");
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        assertEquals(0xFF0000, image.getRGB(20, 20) & 0xFFFFFF); // rect
        assertEquals(0x0000FF, image.getRGB(70, 10) & 0xFFFFFF); // stroked line
        assertEquals(0xFFFF00, image.getRGB(110, 55) & 0xFFFFFF); // moved by the transform, inside the clip
        // Black means nothing was drawn, since the print's background reads as 0 in RGB.
        assertEquals(0, image.getRGB(130, 55) & 0xFFFFFF); // clipped away
        assertEquals(0xFFFFFF, image.getRGB(5, 95) & 0xFFFFFF); // after restore: untransformed
        assertEquals(0x00FF00, image.getRGB(18, 68) & 0xFFFFFF); // posted image
        assertEquals(tileColour, image.getRGB(58, 68) & 0xFFFFFF); // own-webapp image
        // Text pixels depend on the font, so any non-black pixel in the 30x16 area right of and
        // below 150,10 counts.
        boolean text = false;
        for (int x = 150; x < 180; x++)
            for (int y = 10; y < 26; y++)
                text |= (image.getRGB(x, y) & 0xFFFFFF) != 0;
        assertTrue(text);
    }

    @Test
    public void arcAndTransformLandWhereTheyShould() throws Exception {
        print("geo", new Object[] { "begin", 200, 100 }, new Object[] { "setFillStyle", 255, 0, 0, 255 },
                // quarter pie from 0 to PI/2: the lower right quarter (y grows downwards)
                new Object[] { "beginPath" }, new Object[] { "moveTo", 50, 50 },
                new Object[] { "arc", 50, 50, 30, 0, Math.PI / 2, false }, new Object[] { "fill" },
                // the other way round: three quarters
                new Object[] { "beginPath" }, new Object[] { "moveTo", 150, 50 },
                new Object[] { "arc", 150, 50, 30, 0, Math.PI / 2, true }, new Object[] { "fill" },
                // rotated by 90 degrees and moved by 100: (x, y) lands at (100 - y, x)
                new Object[] { "setFillStyle", 0, 255, 0, 255 }, new Object[] { "setTransform", 0, 1, -1, 0, 100, 0 },
                new Object[] { "beginPath" }, new Object[] { "rect", 80, 5, 10, 3 }, new Object[] { "fill" },
                new Object[] { "setTransform", 1, 0, 0, 1, 0, 0 });
        // a posted image whose print id is a form field of the upload
        assertEquals(200, app.request("POST", "/MapServlet", "multipart/form-data; boundary=XyZ", CustomDataTest.multipart(
                "printId", "geo", "blue.png", new String(png(Color.BLUE), StandardCharsets.ISO_8859_1))).status);
        // blue.png was uploaded for print geo through the form field, so it can be drawn 16x16 at
        // 5,80, which covers (12,88).
        print("geo", new Object[] { "drawImage", "blue.png", 0, 0, -1, -1, 5, 80, 16, 16 }, new Object[] { "end" });
        BufferedImage image = printImage("geo");
        // The arc from 0 to PI/2 around 50,50 with radius 30 fills the lower right quarter:
        // (60,60) is red, while (40,40), (60,40) and (40,60) stay black. The anticlockwise arc
        // around 150,50 fills the other three quarters, so only (160,60) stays black.
        assertEquals(0xFF0000, image.getRGB(60, 60) & 0xFFFFFF);
        assertEquals(0, image.getRGB(40, 40) & 0xFFFFFF);
        assertEquals(0, image.getRGB(60, 40) & 0xFFFFFF);
        assertEquals(0, image.getRGB(40, 60) & 0xFFFFFF);
        assertEquals(0, image.getRGB(160, 60) & 0xFFFFFF);
        assertEquals(0xFF0000, image.getRGB(140, 40) & 0xFFFFFF);
        assertEquals(0xFF0000, image.getRGB(160, 40) & 0xFFFFFF);
        assertEquals(0xFF0000, image.getRGB(140, 60) & 0xFFFFFF);
        // Under the transform 0,1,-1,0,100,0, x becomes 100 - y and y becomes x, so the rect
        // 80..90 by 5..8 lands at x 92..95, y 80..90, holding (94,85).
        assertEquals(0x00FF00, image.getRGB(94, 85) & 0xFFFFFF);
        assertEquals(0x0000FF, image.getRGB(12, 88) & 0xFFFFFF);
    }

    @Test
    public void badPrintCommandsAreRefusedAndOldPrintsDropped() throws Exception {
        String p = "/.qxrpc?instanceId=bad";
        // Any command before begin is refused with a message naming begin().
        assertTrue(error(call(app, p, PRINT, "rect", 0, 0, 1, 1)).contains("begin()"));
        // A width of 10 and a height of 5000 are both refused.
        assertTrue(error(call(app, p, PRINT, "begin", 10, 100)).contains("Illegal width/height"));
        assertTrue(error(call(app, p, PRINT, "begin", 100, 5000)).contains("Illegal width/height"));
        print("bad", new Object[] { "begin", 100, 100 });
        assertTrue(error(call(app, p, PRINT, "setLineCap", "wide")).contains("line cap"));
        assertTrue(error(call(app, p, PRINT, "setLineJoin", JSONObject.NULL)).contains("line join"));
        assertTrue(error(call(app, p, PRINT, "setFontStyle", "bold italic")).contains("font style"));
        // The component 300 is accepted when set and only fails at end, when the colour is built;
        // the print image is then missing, so its fetch gets 500.
        assertNull(result(call(app, p, PRINT, "setFillStyle", 300, 0, 0, 255)));
        assertTrue(error(call(app, p, PRINT, "end")).contains("Color"));
        assertEquals(500, app.get("/MapServlet?special=printimg&printId=bad").status);

        // maxPrintImages=2: a third print drops the oldest
        for (String id : new String[] { "m1", "m2", "m3" })
            print(id, new Object[] { "begin", 32, 32 }, new Object[] { "end" });
        // m1 is gone while m2 and m3, the two newest, are still served.
        assertEquals(500, app.get("/MapServlet?special=printimg&printId=m1").status);
        assertEquals(32, printImage("m2").getWidth());
        assertEquals(32, printImage("m3").getWidth());
    }

    @Test
    public void onlyRemoteMethodsOfKnownServicesAreCalled() throws Exception {
        // public, but not declaring RemoteServiceException
        assertTrue(error(call(app, "/.qxrpc?instanceId=m", PRINT, "getImage")).contains("Method not found"));
        assertTrue(error(call(app, "/map.qxrpc", MAP, "noSuchMethod")).contains("Method not found"));
        // Two numbers do not fit getPOIs, which takes one id.
        assertTrue(error(call(app, "/map.qxrpc", MAP, "getPOIs", 1, 2)).contains("Parameters do not match"));
        assertTrue(error(call(app, "/map.qxrpc", "no.such.Service", "run")).contains("Service not found"));
        // A class that exists but is not a service is refused with an is not a message.
        assertTrue(error(call(app, "/map.qxrpc", "java.lang.String", "length")).contains("is not a"));
    }

    @Test
    public void clientLogEventIsPrintedOnStdout() throws Exception {
        JSONObject event = new JSONObject().put("level", 600).put("message", "map broke").put("indent", 2)
                .put("throwable", "TypeError").put("stack", "at draw()");
        // System.out is swapped for a capturing stream only during the call and put back in
        // finally, even if the call fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertNull(result(call(app, "/log.qxrpc", "com.garteren.webcomponent.common.log.ServerLogService", "log", event)));
        } finally {
            System.setOut(stdout);
        }
        // Level 600 appears as WARN, the indent of 2 as extra spaces before the message, then the
        // throwable, with the stack on the next line.
        assertTrue(printed.toString(), printed.toString().contains("Client 127.0.0.1: WARN -   map broke TypeError\nat draw()"));
    }

    @Test
    public void sessionIdHeaderOnlyForJsonCallsFromThisApplication() throws Exception {
        byte[] body = new JSONObject().put("service", MAP).put("method", "getMapVersion").put("id", 1)
                .put("params", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
        // The header is a JSESSIONID pair followed by a semicolon, as a cookie would carry it.
        String header = app.request("POST", "/map.qxrpc", "application/json", body).header("X-Session-Id");
        assertTrue(header, header.matches("JSESSIONID=[^;]+;"));
        // A charset parameter on the content type and a Referer of this webapp still get the same
        // session header.
        assertEquals(header, app.request("POST", "/map.qxrpc", "application/json; charset=UTF-8", body,
                "Referer", app.url("/index.html")).header("X-Session-Id"));
        // A non-JSON content type gets no header, and neither does a Referer of another site.
        assertNull(app.request("POST", "/map.qxrpc", "text/plain", body).header("X-Session-Id"));
        assertNull(app.request("POST", "/map.qxrpc", "application/json", body, "Referer", "http://elsewhere.example/")
                .header("X-Session-Id"));

        // the script transport's GET
        MapappServer.Answer get = app.get("/map.qxrpc?_ScriptTransport_id=3&_ScriptTransport_data="
                + URLEncoder.encode(new String(body, StandardCharsets.UTF_8), "UTF-8"));
        assertEquals(header, get.header("X-Session-Id"));
        // The script transport answer is a JavaScript call with the transport id as a string and
        // the RPC answer object.
        assertEquals("qx.io.remote.ScriptTransport._requestFinished(\"3\", {\"result\":\"sample\",\"id\":1});", get.text());
    }

    @Test
    public void statelessPoisAuthenticatedCallsAndDisabledLookup() throws Exception {
        // Kept so that catalina.home can be set back to the shared webapp's folder in finally.
        String home = System.getProperty("catalina.home");
        MapappServer stateless = MapappServer.start("statelessMode=true", "addressLookupEnabled=false",
                "customPOIs=cpoi,com.garteren.webcomponent.map.sample.SamplePOIProvider",
                "authenticator=com.garteren.webcomponent.map.authentication.DbLookupAuthenticator");
        try {
            // the map request is made inside the call, its POIs come back
            JSONArray pois = (JSONArray) result(call(stateless, "/map.qxrpc?tok=t$site$host", MAP, "getPOIsStateless",
                    TILE.substring(TILE.indexOf('?') + 1) + "&poiCategories=cpoi&imageId=9&special=copyright"));
            assertEquals(1, pois.length());
            // The sample POI's y of 6270000 lies inside the tile's range 6268000..6272000.
            assertEquals(6270000, pois.getJSONObject(0).getDouble("y"), 0);
            // addressLookupEnabled=false makes locationToAddress fail with a message containing
            // disabled.
            assertTrue(error(call(stateless, "/map.qxrpc?tok=t$site$host", MAP, "locationToAddress", 1, 2))
                    .contains("disabled"));
            // the authenticator refuses calls without a well-formed token
            assertTrue(error(call(stateless, "/map.qxrpc?tok=bad", MAP, "getMapVersion")).contains("invalid token"));
            // A call without tok still ends in an error, whatever its message.
            assertNotNull(error(call(stateless, "/map.qxrpc", MAP, "getMapVersion")));
        } finally {
            stateless.stop();
            System.setProperty("catalina.home", home);
        }
    }
}
