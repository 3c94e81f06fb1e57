/*
 * Tests two MapImageBuilder methods on small in-memory images: picking the colour most pixels
 * share, and marking one palette colour transparent in encoded GIF bytes.
 */
package com.garteren.webcomponent.map;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.garteren.webcomponent.map.log.MapLogger;

/** Rules of MapImageBuilder that the map tiles rest on. */
public class MapImageBuilderTest {
    MapImageBuilder builder;

    public MapImageBuilderTest() throws Exception {
        builder = new MapImageBuilder(new MapLogger(), false, null, 0.07f);
    }

    @Test
    public void mostFrequentColor() {
        // Each row is a one-pixel-high image: 1 occurs four times against three 0s, 5 three times
        // against two 7s, and a lone pixel is its own answer.
        int[][] rows = { { 0, 0, 1, 1, 0, 1, 1 }, { 5, 5, 5, 7, 7 }, { 3 } };
        int[] expected = { 1, 5, 3 };
        for (int i = 0; i < rows.length; i++) {
            BufferedImage img = new BufferedImage(rows[i].length, 1, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, rows[i].length, 1, rows[i], 0, rows[i].length);
            assertEquals(expected[i], builder.findMostFrequentColor(img));
        }
    }

    /** The transparent colour goes into a new Graphic Control Extension, or into the one the GIF has. */
    @Test
    public void gifGraphicControlExtension() throws Exception {
        // A two-entry palette, index 0 red and index 1 blue; pixel 0 keeps the default index 0 and
        // pixel 1 is set to blue.
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2,
                new byte[] { (byte) 0xff, 0 }, new byte[] { 0, 0 }, new byte[] { 0, (byte) 0xff }));
        img.getRaster().setSample(1, 0, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        byte[] gif = builder.makeGifImageTransparent(out.toByteArray(), 0xff0000);
        assertAlpha(gif, 0, 0xff);
        // a GIF whose extension has no transparent colour (flag cleared): the extension is changed
        gif[13 + 2 * 3 + 3] = 0;
        assertAlpha(gif, 0xff, 0xff);
        assertAlpha(builder.makeGifImageTransparent(gif, 0x0000ff), 0xff, 0);
    }

    static void assertAlpha(byte[] gif, int red, int blue) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif));
        assertEquals(red, img.getRGB(0, 0) >>> 24);
        assertEquals(blue, img.getRGB(1, 0) >>> 24);
    }
}
