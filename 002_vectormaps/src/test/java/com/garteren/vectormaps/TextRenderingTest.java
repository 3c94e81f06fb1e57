package com.garteren.vectormaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

/** Labels: glyph outlines of a typeface.js font (TypefaceRenderer) and text on a PNG tile (VectorTileRenderer). */
public class TextRenderingTest {
    /**
     * Opaque black as getRGB returns it. Untouched pixels of a TYPE_INT_ARGB image read 0.
     */
    private static final int BLACK = 0xff000000;

    @Test
    public void drawsOutlineEndingInCurve() throws Exception {
        // a half disc below the baseline, closed by a curve: end point, then two control points
        assertEquals(BLACK, glyphPixel("m 0 0 l 1000 0 b 0 0 1000 -1000 0 -1000 ", 36, 40));
    }

    @Test
    public void keepsSignOfLastNumber() throws Exception {
        // a triangle below the baseline; no space after its last number
        assertEquals(BLACK, glyphPixel("m 0 0 l 1000 0 l 1000 -1000", 60, 30));
    }

    @Test
    public void skipsUnknownCharacterWithoutFallbackGlyph() throws Exception {
        // 'x' is unknown and the font has no '.' either
        TypefaceRenderer font = font("m 0 0 l 1000 0 l 1000 -1000 ");
        // A width of 0 shows that the character is skipped. The render call below only has to
        // return without throwing.
        assertEquals(0, font.getTextWidth("x", 100), 0);
        font.renderText("x", 100, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(), null, 0, Color.BLACK);
    }

    @Test
    public void turnsCharactersAlongLine() throws Exception {
        // "-" at 128,128 on a line path, its direction vector (10,0) pointing right: drawn flat
        JSONObject tile = new JSONObject("{'c':'C56C56L46L56','e':'t','s':[{'c':'rgb(0,0,0)','s':40}],'t':['-']}");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        new VectorTileRenderer().writeTileAsPng(png, tile, null, 256, null);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        // Bounding box of all non-transparent pixels. It starts inverted, so the first hit sets
        // it.
        int minX = 256, maxX = 0, minY = 256, maxY = 0;
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++)
                if (img.getRGB(x, y) != 0) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
        // Flat text is wider than it is tall; here the box must be more than twice as wide as
        // high.
        assertTrue((maxX - minX) + "x" + (maxY - minY), maxX - minX > 2 * (maxY - minY));
    }

    /** a font whose only glyph 'a' has the given outline */
    private static TypefaceRenderer font(String outline) throws Exception {
        // The font is given as a whole typeface.js file, wrapper call included, with one glyph
        // 'a'.
        return new TypefaceRenderer(new StringReader("if (_typeface_js && _typeface_js.loadFace) _typeface_js.loadFace("
                + "{'glyphs':{'a':{'ha':1000,'x_max':1000,'o':'" + outline + "'}},'resolution':1000,'ascender':1000})"));
    }

    /** the pixel x, y of 'a' filled in black at size 100 (1000 font units are 72 pixels), baseline at y 0 */
    private static int glyphPixel(String outline, int x, int y) throws Exception {
        // At 72 pixels per 1000 units, font y -1000 lands on pixel y 72, so shapes below the
        // baseline fall inside this 100x100 image.
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        font(outline).renderText("a", 100, img.createGraphics(), null, 0, Color.BLACK);
        return img.getRGB(x, y);
    }
}
