package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The copyright image, Flash content, the WMS tile and add alpha. */
public class ImageRequestTest {
    /**
     * Plain RGB without alpha; getRGB results carry alpha in the top byte, so the checks either OR
     * it in or shift it out.
     */
    static final int RED = 0xff0000, BLUE = 0x0000ff;
    static MapappServer app;
    /** a GIF, left half red, right half blue, configured as copyright.image.partner */
    static File partnerGif;
    /**
     * Answers each request with a chunked body cut off after five bytes and counts the requests it
     * read.
     */
    static MapappServer.BreakingServer brokenWms;

    @BeforeClass
    public static void start() throws Exception {
        // One bit per pixel with a two-entry palette: entry 0 is red and entry 1 is blue (a byte
        // of -1 is 255), so the image starts all red.
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, new byte[] { -1, 0 }, new byte[] { 0, 0 }, new byte[] { 0, -1 }));
        // Columns 10 to 19 become blue, leaving the 20x10 image red on the left half and blue on
        // the right.
        for (int x = 10; x < 20; x++)
            for (int y = 0; y < 10; y++)
                img.setRGB(x, y, BLUE);
        partnerGif = File.createTempFile("partner", ".gif");
        ImageIO.write(img, "gif", partnerGif);
        brokenWms = new MapappServer.BreakingServer();
        // maxHttpConnections=1 and httpConnectionManagerTimeout=1000 leave one pooled connection
        // and a bounded wait for it.
        app = MapappServer.start("copyright.image.partner=" + partnerGif.getAbsolutePath(),
                "mapRenderer.flaky=com.garteren.webcomponent.map.renderer.WMSRenderer", "mapServerURL.flaky=" + brokenWms.url(),
                "maxHttpConnections=1", "httpConnectionManagerTimeout=1000");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        partnerGif.delete();
        // Closing the socket makes accept throw, which ends the BreakingServer thread's loop.
        brokenWms.socket.close();
    }

    /**
     * Checks the status first, with the body as the message, because an error page given to
     * ImageIO.read would yield null or an exception instead of a clear failure.
     */
    static BufferedImage image(MapappServer.Answer a) throws Exception {
        assertEquals(a.text(), 200, a.status);
        return ImageIO.read(new ByteArrayInputStream(a.body));
    }

    @Test
    public void copyrightImageByKeyWithItsContentType() throws Exception {
        MapappServer.Answer partner = app.get("/MapServlet?special=copyright.partner");
        assertEquals(200, partner.status);
        assertEquals("image/gif", partner.contentType);
        assertArrayEquals(Files.readAllBytes(partnerGif.toPath()), partner.body);

        // a key without its own image gets the bundled default
        MapappServer.Answer other = app.get("/MapServlet?special=copyright.other");
        assertEquals("image/png", other.contentType);
        // 120 pixels tells the bundled default apart from the 20-pixel partner GIF.
        assertEquals(120, image(other).getWidth());
    }

    @Test
    public void flashContentComesBackInTheSameSession() throws Exception {
        byte[] content = { 'F', 'W', 'S', 0, (byte) 0xff, 10 };
        // The GET sees this content only because MapappServer resends the session cookie from the
        // POST.
        assertEquals(200, app.request("POST", "/MapServlet?special=fromflash", "application/octet-stream", content).status);
        MapappServer.Answer back = app.get("/MapServlet?special=fromflash");
        assertEquals(200, back.status);
        assertArrayEquals(content, back.body);
    }

    @Test
    public void wmsTileIsTheImageTheWmsAnsweredAnd304WhenFresh() throws Exception {
        String tile = "/MapServlet?left=800000&top=5000000&right=810000&bottom=4990000&width=300&height=200&backendServer=wms";
        MapappServer.Answer a = app.get(tile);
        BufferedImage img = image(a);
        assertEquals(300, img.getWidth());
        assertEquals(200, img.getHeight());
        String asked = app.standIn.lastRequest("/wms/WMS");
        // Only the start of the request is compared, including the first digits of the bbox, so
        // the converted coordinates need not match in every digit.
        assertTrue(asked, asked.startsWith("REQUEST=GetMap&width=300&height=200&version=1.1.1&layers=xmap-local&bbox=7.19"));
        assertEquals(1, app.standIn.requestCount("/wms/WMS"));

        // The tile's own Last-Modified sent back as If-Modified-Since gives 304, and the unchanged
        // count of 1 shows the WMS was not asked again.
        assertEquals(304, app.get(tile, "If-Modified-Since", a.header("Last-Modified")).status);
        assertEquals(1, app.standIn.requestCount("/wms/WMS"));
    }

    /** An answer that breaks off fails its tile, and its connection goes back to the pool for the next. */
    @Test
    public void brokenWmsAnswerReleasesItsConnection() throws Exception {
        String tile = "/MapServlet?left=800000&top=5000000&right=810000&bottom=4990000&width=30&height=20&backendServer=flaky";
        // Both tiles fail with 500. The second request can reach the BreakingServer only if the
        // first gave the single pooled connection back, and the count of 2 shows that it did.
        assertEquals(500, app.get(tile).status);
        assertEquals(500, app.get(tile).status);
        assertEquals(2, brokenWms.requests.get());
    }

    @Test
    public void addAlphaMakesTheColourTransparent() throws Exception {
        String url = app.url("/MapServlet?special=copyright.partner");
        BufferedImage gif = image(app.get("/AddAlphaServlet?tc=0000ff&url=" + URLEncoder.encode(url, "UTF-8")));
        assertEquals(20, gif.getWidth());
        // The red left half stays fully opaque red.
        assertEquals(0xff000000 | RED, gif.getRGB(5, 5));
        // Only the alpha byte of the blue half is checked: 0 means fully transparent.
        assertEquals(0, gif.getRGB(15, 5) >>> 24);

        // neither this webapp nor an allowedRemoteURLPrefixes one
        String other = "http://127.0.0.1:" + app.standIn.getPort() + "/wms/WMS?REQUEST=GetMap&width=50&height=50";
        // The URL points at the StandInServer, which this webapp does reach for tiles, yet
        // AddAlphaServlet answers 500 for it.
        assertEquals(500, app.get("/AddAlphaServlet?tc=0000ff&url=" + URLEncoder.encode(other, "UTF-8")).status);
    }
}
