package com.garteren.webcomponent.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** GoogleMapsLoader.getMapImage through the HTTP proxy the caller sets on its HttpClient. */
public class GoogleMapsLoaderTest {

    @Test
    public void tilesFetchedThroughTheProxyFillTheAskedImage() throws Exception {
        // stands in for the caller's proxy: a red 512x512 PNG for whatever URL it is asked
        List<String> asked = new CopyOnWriteArrayList<>();
        // A red tile of the 512x512 size the static map URLs ask for.
        BufferedImage tile = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 512 * 512; i++)
            tile.setRGB(i % 512, i / 512, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", png);
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        proxy.start();
        try {
            HttpClient client = new HttpClient();
            // Every URL, maps.google.com included, goes to the local server as proxy, so the test
            // needs no network.
            client.getHostConfiguration().setProxy("127.0.0.1", proxy.getAddress().getPort());
            // east of Greenwich, and west of 180 degrees west (negative pixel coordinates)
            for (int run = 0; run < 4; run++) {
                boolean roundZoomLevel = run % 2 == 1;
                int left = run < 2 ? 800000 : -20030000;
                asked.clear();
                // 30 km across 300 pixels: zoom level 10.6, fetched at 10 or (rounded) 11
                BufferedImage img = GoogleMapsLoader.getMapImage(client, "KEY",
                        CoordUtil.mercator2SmartUnit(new Point(left, 4990000)),
                        CoordUtil.mercator2SmartUnit(new Point(left + 30000, 5000000)), 300, 200, roundZoomLevel);
                assertEquals(300, img.getWidth());
                assertEquals(200, img.getHeight());
                for (int y = 0; y < 200; y++)
                    for (int x = 0; x < 300; x++)
                        assertEquals(roundZoomLevel + " " + x + "," + y + " " + asked, 0xffff0000, img.getRGB(x, y));
                for (String url : asked)
                    assertTrue(url, url.matches("http://maps\\.google\\.com/staticmap\\?center=4[01]\\.\\d+,-?1?[78]\\d?\\.\\d+&zoom="
                            + (roundZoomLevel ? 11 : 10) + "&size=512x512&key=KEY"));
            }
        } finally {
            proxy.stop(0);
        }
    }

    /** Tile ids of CoordUtil hold x and y in 16 bits each, also past 32767. */
    @Test
    public void tileIdsRoundTrip() {
        // 40000 and 65535 both exceed 32767, so either would come back negative if a half were
        // read as signed 16 bits.
        Point back = CoordUtil.tileId2Tile(CoordUtil.tile2TileId(new Point(40000, 65535)));
        assertEquals(40000, back.getX(), 0);
        assertEquals(65535, back.getY(), 0);
    }
}
