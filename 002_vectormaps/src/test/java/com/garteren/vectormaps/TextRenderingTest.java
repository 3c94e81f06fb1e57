package com.garteren.vectormaps;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import org.junit.Test;

/** Labels: glyph outlines of a typeface.js font (TypefaceRenderer) and text on a PNG tile (VectorTileRenderer). */
public class TextRenderingTest {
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
        assertEquals(0, font.getTextWidth("x", 100), 0);
        font.renderText("x", 100, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(), null, 0, Color.BLACK);
    }

    /** a font whose only glyph 'a' has the given outline */
    private static TypefaceRenderer font(String outline) throws Exception {
        return new TypefaceRenderer(new StringReader("if (_typeface_js && _typeface_js.loadFace) _typeface_js.loadFace("
                + "{'glyphs':{'a':{'ha':1000,'x_max':1000,'o':'" + outline + "'}},'resolution':1000,'ascender':1000})"));
    }

    /** the pixel x, y of 'a' filled in black at size 100 (1000 font units are 72 pixels), baseline at y 0 */
    private static int glyphPixel(String outline, int x, int y) throws Exception {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        font(outline).renderText("a", 100, img.createGraphics(), null, 0, Color.BLACK);
        return img.getRGB(x, y);
    }
}
