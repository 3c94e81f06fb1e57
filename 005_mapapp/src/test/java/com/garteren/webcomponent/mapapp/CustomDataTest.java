/*
 * Runs one map application for both tests, with sample and remote providers of custom data, a
 * small HTTP server as remote source and one that breaks off its answers. The first test follows
 * encoded and plain poiCategories into the xMap layers, the remote requests and the POIs stored
 * per image id; the second posts SMO files as multipart form data and checks the layers they
 * become and the size limit.
 */
package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Custom data in tiles and posted SMOs: what the xMap stand-in is asked and what comes back. */
public class CustomDataTest {
    static final String XMAP = "/xmap/ws/XMap";
    static final String BOX = "left=800000&top=5000000&right=810000&bottom=4990000&width=256&height=256";
    /**
     * The layer the remote source answers at /layer; it must appear unchanged in the xMap request,
     * and its bitmap point 801000,4991000 comes back as a POI.
     */
    static final String LAYER = "<Layer xsi:type=\"CustomLayer\" name=\"remote-layer\" visible=\"true\" objectInfos=\"REFERENCEPOINT\""
            + " xmlns=\"http://xmap.xserver.garteren.com\"><wrappedBitmaps><Bitmaps><wrappedBitmaps><BasicBitmap xsi:type=\"Bitmap\""
            + " descr=\"remote POI\" name=\"r.bmp\"><position><point x=\"801000\" y=\"4991000\" xmlns=\"http://common.xserver.garteren.com\"/>"
            + "</position></BasicBitmap></wrappedBitmaps></Bitmaps></wrappedBitmaps></Layer>";

    static MapappServer app;
    /** the allowedRemoteURLPrefixes source: a layer string at /layer, tile bytes at /tile */
    static HttpServer remote;
    static String remoteURL;
    /**
     * Filled by the server's handler threads and read by the test, hence a thread-safe list.
     */
    static final List<String> remoteAsked = new CopyOnWriteArrayList<>();
    static MapappServer.BreakingServer brokenRemote;

    @BeforeClass
    public static void start() throws Exception {
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", ex -> {
            remoteAsked.add(ex.getRequestURI().toString());
            // Path /layer answers the layer XML, any other path the bytes TILEDATA.
            byte[] body = (ex.getRequestURI().getPath().equals("/layer") ? LAYER : "TILEDATA").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        remote.start();
        remoteURL = "http://127.0.0.1:" + remote.getAddress().getPort() + "/";
        brokenRemote = new MapappServer.BreakingServer();
        // maxPostedSMOSize 4096 is what the 5000-byte part in the second test exceeds; a single
        // pooled connection for the custom providers makes the repeated broken-remote requests
        // depend on a connection being given back.
        app = MapappServer.start("showWatermark=false", "maxPostedSMOSize=4096",
                "customPOIs=custom,com.garteren.webcomponent.map.sample.SamplePOIProvider",
                "customTiles=tiles,com.garteren.webcomponent.map.RemoteTiledDataProvider",
                "customLayerStrings=sls,com.garteren.webcomponent.map.sample.SampleLayerStringProvider;"
                        + "rls,com.garteren.webcomponent.map.RemoteLayerStringProvider",
                "allowedRemoteURLPrefixes=" + remoteURL + "," + brokenRemote.url(),
                "customProviderMaxHttpConnections=1", "customProviderHttpConnectionManagerTimeout=1000");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        remote.stop(0);
        brokenRemote.socket.close();
    }

    static void assertGif256(MapappServer.Answer a) throws Exception {
        assertEquals(a.text(), 200, a.status);
        assertEquals("image/gif", a.contentType);
        assertEquals(256, ImageIO.read(new ByteArrayInputStream(a.body)).getWidth());
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void customLayersReachXMapAndTheirPoisAreStoredPerImageId() throws Exception {
        // poiCategoriesEnc: provider$id with the id URL-encoded, so ids may hold ',' and whole URLs
        String cats = "custom$" + enc("a,b") + ",sls$s1,rls$" + enc(remoteURL + "layer?bbox=COORDWIN@@@size=IMGSIZE")
                + ",tiles$" + enc(remoteURL + "tile?COORDWIN") + ",xpoidb$mydb,roadeditor$proj,Shops$7";
        assertGif256(app.get("/MapServlet?" + BOX + "&imageId=img1&poiCategoriesEnc=" + enc(cats)));
        String x = app.standIn.lastRequest(XMAP);
        // The id after $ names the layer once decoded, so a,b stays one id.
        assertTrue(x, x.contains("<Layer xsi:type=\"CustomLayer\" name=\"Custom-POIs-custom$a,b\""));
        assertTrue(x, x.contains("<Layer xsi:type=\"CustomLayer\" name=\"Custom-POIs-sls$s1\""));
        assertTrue(x, x.contains(LAYER));
        assertTrue(x, x.contains("smoData=\"" + Base64.getEncoder().encodeToString("TILEDATA".getBytes()) + "\""));
        assertTrue(x, x.contains("<Layer xsi:type=\"SMOLayer\"\nname=\"mydb\""));
        assertTrue(x, x.contains("<Layer xsi:type=\"RoadEditorLayer\" name=\"proj\""));
        assertTrue(x, x.contains("<Layer xsi:type=\"StaticPoiLayer\" name=\"Shops\" visible=\"true\" category=\"7\""));
        // Exactly one request per remote entry, in list order, with the placeholders filled in.
        assertEquals(List.of("/layer?bbox=800000,5000000,810000,4990000&size=256,256", "/tile?800000,5000000,810000,4990000"),
                remoteAsked);

        // getPOIs with the image id img1 returns what the first tile stored for it.
        String pois = app.request("POST", "/map.qxrpc", "application/json",
                "{\"service\":\"com.garteren.webcomponent.map.MapService\",\"method\":\"getPOIs\",\"id\":1,\"params\":[\"img1\"]}"
                        .getBytes()).text();
        assertTrue(pois, pois.contains("\"origin\":\"Custom-POIs-custom$a,b\""));
        assertTrue(pois, pois.contains("\"origin\":\"Custom-POIs-sls$s1\""));
        assertTrue(pois, pois.contains("\"origin\":\"remote-layer\"") && pois.contains("\"x\":801000"));

        // poiCategories: a plain comma list; a URL outside allowedRemoteURLPrefixes is never fetched;
        // entries with nothing after '$' make no layer
        remoteAsked.clear();
        assertGif256(app.get("/MapServlet?" + BOX + "&imageId=img2&poiCategories="
                + enc("rls$http://localhost:" + remote.getAddress().getPort() + "/layer,Shops$8,plain,,Bars$,xpoidb")));
        x = app.standIn.lastRequest(XMAP);
        assertTrue(x, x.contains("name=\"Shops\" visible=\"true\" category=\"8\""));
        // plain and xpoidb have no $, while the empty entry and Bars$ have nothing after it, so
        // none of them makes a layer.
        assertFalse(x, x.contains("plain") || x.contains("Bars") || x.contains("xpoidb"));
        assertFalse(x, x.contains("remote-layer"));
        assertEquals(List.of(), remoteAsked);

        // a remote answer that breaks off leaves its layer out, and its connection goes back to the pool
        for (int i = 0; i < 2; i++)
            assertGif256(app.get("/MapServlet?" + BOX + "&poiCategoriesEnc=" + enc("tiles$" + enc(brokenRemote.url() + "tile"))));
        // Both requests reach the broken remote, so the second found a free connection.
        assertEquals(2, brokenRemote.requests.get());
    }

    /**
     * Takes name and value pairs; a name with a dot becomes a file part named file with that
     * filename, any other name a plain form field, all under the boundary XyZ.
     */
    static byte[] multipart(String... partsNameValue) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < partsNameValue.length; i += 2) {
            String name = partsNameValue[i];
            b.append("--XyZ\r\nContent-Disposition: form-data; ").append(name.contains(".")
                    ? "name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream"
                    : "name=\"" + name + "\"").append("\r\n\r\n").append(partsNameValue[i + 1]).append("\r\n");
        }
        return b.append("--XyZ--\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void postedSmoFilesBecomeLayersOfTheTile() throws Exception {
        // The box fields, then three file parts, two of them .smo.
        String[] all = { "left", "800000", "top", "5000000", "right", "810000", "bottom", "4990000", "width", "256", "height", "256",
                "a.smo", "SMO-ONE", "notes.txt", "ignored", "b.smo", "SMO-TWO" };
        assertGif256(app.request("POST", "/MapServlet", "multipart/form-data; boundary=XyZ", multipart(all)));
        String x = app.standIn.lastRequest(XMAP);
        // Keeps only the layer list of the xMap request, from its opening tag up to the closing
        // one.
        x = x.substring(x.indexOf("<ArrayOfLayer_4>"), x.indexOf("</ArrayOfLayer_4>"));
        String layer = "<Layer xsi:type=\"SMOLayer\" name=\"Posted-SMO-%d\" visible=\"true\" centerObjects=\"false\" drawPriority=\"25000\" "
                + "objectInfos=\"REFERENCEPOINT\" xmlns=\"http://xmap.xserver.garteren.com\" smoData=\"%s\"/>";
        // Only two layers, numbered 0 and 1, come from the three file parts.
        assertEquals("<ArrayOfLayer_4>" + String.format(layer, 0, "U01PLU9ORQ==") + String.format(layer, 1, "U01PLVRXTw=="), x);

        // more than maxPostedSMOSize is refused before anything is rendered
        int count = app.standIn.requestCount(XMAP);
        // The last part grows to 5000 bytes, more than the maxPostedSMOSize of 4096.
        all[all.length - 1] = "x".repeat(5000);
        assertEquals(500, app.request("POST", "/MapServlet", "multipart/form-data; boundary=XyZ", multipart(all)).status);
        assertEquals(count, app.standIn.requestCount(XMAP));
    }
}
