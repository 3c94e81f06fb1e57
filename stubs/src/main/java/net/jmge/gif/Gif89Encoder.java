/*
 * Stand-in for the Gif89Encoder library (not served by any registry): hands the encoding on to
 * javax.imageio's GIF writer. Pixels with alpha below 128 become the transparent index.
 */
package net.jmge.gif;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Only the single-image constructor and encode exist here. The real encoder also offers addFrame,
 * setTransparentIndex, setLoopCount and setComments, and none of these can be called on this
 * class.
 */
public class Gif89Encoder {
    private final BufferedImage indexed;

    public Gif89Encoder(Image image) throws IOException {
        // -1, -1 waits for the whole image, so a Toolkit image that is still loading works too
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            if (!grabber.grabPixels())
                throw new IOException("could not grab image pixels");
        } catch (InterruptedException e) {
            throw new IOException("interrupted while grabbing pixels");
        }
        int w = grabber.getWidth(), h = grabber.getHeight();
        int[] pix = (int[]) grabber.getPixels();
        // index 0 is kept for transparency when any pixel needs it
        Map palette = new LinkedHashMap();
        boolean transparent = false;
        for (int i = 0; i < pix.length; i++) {
            if ((pix[i] >>> 24) < 128)
                transparent = true;
        }
        if (transparent)
            palette.put(null, Integer.valueOf(0));
        byte[] data = new byte[pix.length];
        for (int i = 0; i < pix.length; i++) {
            Object key = (pix[i] >>> 24) < 128 ? null : Integer.valueOf(pix[i] & 0xffffff);
            Integer index = (Integer) palette.get(key);
            if (index == null) {
                if (palette.size() >= 256)
                    throw new IOException("too many colors for GIF: more than 256");
                index = Integer.valueOf(palette.size());
                palette.put(key, index);
            }
            data[i] = (byte) index.intValue();
        }
        int size = Math.max(2, palette.size());
        byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        for (Object entry : palette.entrySet()) {
            Object key = ((Map.Entry) entry).getKey();
            int i = ((Integer) ((Map.Entry) entry).getValue()).intValue();
            int rgb = key == null ? 0 : ((Integer) key).intValue();
            r[i] = (byte) (rgb >> 16);
            g[i] = (byte) (rgb >> 8);
            b[i] = (byte) rgb;
        }
        IndexColorModel model = transparent ? new IndexColorModel(8, size, r, g, b, 0)
                : new IndexColorModel(8, size, r, g, b);
        indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
        indexed.getRaster().setDataElements(0, 0, w, h, data);
    }

    public void encode(OutputStream out) throws IOException {
        if (!ImageIO.write(indexed, "gif", out))
            throw new IOException("no GIF writer available");
    }
}
