package com.garteren.webcomponent.map;

import com.keypoint.PngEncoderB;
import com.garteren.webcomponent.common.WebcomponentServlet;
import com.garteren.webcomponent.map.log.MapLogger;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import net.jmge.gif.Gif89Encoder;

/** builder for images of results for map webcomponent */
public class MapImageBuilder {
    protected static final boolean USE_GRAPHICS = false;

    /** reference to logger where messages or time measurements can be written to */
    protected MapLogger mLogger = new MapLogger();

    /** if not null then image to be used as watermark */
    protected BufferedImage mWatermarkImage = null;

    /** alpha value for watermark image; Must be in range between 0 and 1 */
    protected float mWatermarkAlpha;

    /** shift factor which is used when a watermark pixel is painted over an input result pixel;
     * alpha values are scaled to the range [0..1 << WATERMARK_PAINT_SHIFT] for fixed point blending.
     */
    protected static final int WATERMARK_PAINT_SHIFT = 12;

    /** width of watermark image */
    protected int mWatermarkImageWidth;

    /** height of watermark image */
    protected int mWatermarkImageHeight;

    /** 0x00RRGGBB color values for watermark, row by row */
    protected int[] mWatermarkImageColorData;

    /** alpha values [0..1 << WATERMARK_PAINT_SHIFT] for watermark image, row by row */
    protected int[] mWatermarkImageAlphaData;

    /** If true then a square on the top left corner shows a set of colors which
     *  represent the available colors for watermark fading
     */
    protected boolean mShowDebugImagePalette = false;

    /** HashMap which contains a transparent color (Integer, 0x00RRGGBB) for a given profile name (String)
     */
    protected HashMap mTransparentColors;

    /** Constructor */
    public MapImageBuilder(MapLogger logger, 
                           boolean showWatermark, 
                           String watermarkFileName, 
                           float watermarkAlpha) throws ServletException {
        mLogger = logger;
        mWatermarkAlpha = watermarkAlpha;
        if (showWatermark) {
            // read initializing the watermark image
            if (watermarkFileName!=null) {
                // from file
                File file = new File(watermarkFileName);
                InputStream stream = null;
                try {
                    stream = new FileInputStream(file);
                    mWatermarkImage = ImageIO.read(stream);
                } catch (Exception e) {
                    throw new ServletException("Cannot not load watermark image from file"+file.getAbsolutePath(), e);
                } finally {
                    try {stream.close();} catch (Exception e) {}
                }
            }
            else {
                // from classpath
                InputStream stream = null;
                try {
                    stream = WebcomponentServlet.getComponentLoader().getResourceAsStream("imginternal/com/garteren/webcomponent/map/watermark_black.png");
                    mWatermarkImage = ImageIO.read(stream);
                } catch (Exception e) {
                    throw new ServletException("Cannot load default watermark image from the classpath");
                } finally {
                    try {stream.close();} catch (Exception e) {}
                }
            }

            // precompute lookup data fields
            
            int a = (int)(mWatermarkAlpha * (1 << WATERMARK_PAINT_SHIFT));
            
            int w = mWatermarkImage.getWidth();
            int h = mWatermarkImage.getHeight();
            mWatermarkImageWidth = w;
            mWatermarkImageHeight = h;
            
            mWatermarkImageColorData = new int[w * h];
            mWatermarkImageAlphaData = new int[w * h];
            
            for (int y=0; y<h; y++) {
                mWatermarkImage.getRGB(0, y, w, 1, mWatermarkImageColorData, y*w, 0);
                for (int x=0; x<w; x++) {
                    int idx = y*w + x;
                    int col = mWatermarkImageColorData[idx];
                    // Per-pixel weight is the global alpha scaled to 4096, times the pixel's own
                    // alpha over 256. For example, with alpha 0.5 a gives 2048, and an opaque
                    // pixel (255) gets 2048*255/256 = 2040, so the stored weights stay below 1 <<
                    // WATERMARK_PAINT_SHIFT.
                    mWatermarkImageAlphaData[idx] = a * ((col >> 24) & 0xff) / 256;
                }
            }
        }
    }

    /** determines, if a square on the top left corner of the image is painted
     *  which shows a set of colors used for watermark
     */
    public void setShowDebugImagePalette(boolean showDebugImagePalette) {
        mShowDebugImagePalette = showDebugImagePalette;
    }

    /** stores or updates the cached transparency color;
     *  the cached transparency information is refreshed
     *    by checking the most frequent color of the image
     */
    public void determineTransparentColor (String profile, byte[] rawImage) throws IOException {
        // determine key profile
        String key = (profile==null) ? "" : profile;

        // synch for read and write access
        synchronized(this) {
            // check if map is initialized
            if (mTransparentColors==null) mTransparentColors = new HashMap();

            // ignore if a transparency information is already cached for this profile
            if (mTransparentColors.containsKey(key)) return;

            // check number of entries of the transparent color map, and delete all entries
            //   if we have to many entries
            if (mTransparentColors.size()>=100) {
                // The whole cache is dropped at 100 profiles, so it cannot grow without bound.
                mTransparentColors = new HashMap();
            }
        
            // decode image buffer
            ByteArrayInputStream in = new ByteArrayInputStream(rawImage);
            BufferedImage buffer = ImageIO.read(in);

            // determine most frequent color
            mTransparentColors.put(key, new Integer(findMostFrequentColor(buffer)));
        }
    }

    /** retrieves the cached transparency color information;
     *  returns null, if no transparency information is available
     */
    public synchronized Integer getTransparentColor (String profile) {
        String key = (profile==null) ? "" : profile;
        return (mTransparentColors==null) ? null : (Integer)mTransparentColors.get(key);
    }

    /** send an image to the client. The logger object is used for
     * performance measurements during the image processing
     * @param image image data in GIF or PNG or JPG format
     * @param imgParams details where the image has to be cut resp. reformatted.
     *   Must not be null
     * @param response send the image to this client
     * @param transparentColor if transparency option is used then this value contains
     *   the color (0x00RRGGBB) of transparent color
     * @param watermark write watermark or not
     * @param watermarkHash if not null, then his hash value is used to initialize
     *   watermark color noise. The data watermarkHash should depend on the input routes
     *   so that the watermark is associated to the input routes. If null, then the
     *   watermark image looks noisy for each call.
     * @param forcePng if true then the image is always in PNG Format
     */
    public void writeImage(byte[] image,
                           ImageParameters imgParams,
                           HttpServletResponse response,
                           Integer transparentColor,
                           boolean watermark,
                           Long watermarkHash,
                           boolean forcePng) throws IOException {
        // Null image data sends nothing and sets no content type.
        if(image == null)
            return;

        // disable watermark, if we have no watermark image
        if (watermark && mWatermarkImage==null) watermark = false;

        boolean isGifImage = isGifImage(image);
        boolean isPngImage = isPngImage(image);

        // A GIF gets its transparency by patching its bytes, without decoding. Clearing
        // transparentColor keeps the later steps from applying it a second time.
        if (transparentColor!=null && isGifImage) {
            // make gif image data transparent
            image = makeGifImageTransparent(image, transparentColor.intValue());
            // set transparentColor to null, because transparency was added to gif directly
            transparentColor = null;
        }

        // does the image has to be modified at all?
        if (!imgParams.isClipped() && transparentColor==null && !watermark && !forcePng) {
            // => just send as is

            mLogger.startMeasure("Sending image data to client");
            
            // The content type is taken from the magic bytes. Anything that is neither GIF nor PNG
            // is announced as JPEG.
            response.setContentType("image/" + (isGifImage?"gif":isPngImage?"png":"jpeg"));
            response.getOutputStream().write(image);
        }
        else {
            // transform into buffered image for futher processing
            
            mLogger.startMeasure("Reading image data to a buffer");

            // ImageIcon waits until the image is fully loaded, so width and height are known when
            // it is copied into an ARGB buffer.
            BufferedImage bufferedImage = imageToBufferedImage(new ImageIcon(Toolkit.getDefaultToolkit().createImage(image)).getImage());

            // clip original image, and paint only the real region of bbox;
            if (imgParams.isClipped()) {
                // make buffer containing only the clipped part of the image
                bufferedImage = resizeClippedImage(bufferedImage, imgParams, watermark ? null : transparentColor);
                // set transparentColor to null, because transparency was added to the clipped part of image already
                if (!watermark) transparentColor = null;
            }

            // add watermark, if necessary; addWatermark works on an indexed image
            if (watermark) bufferedImage = addWatermark(imageToIndexedImage(bufferedImage), watermarkHash);

            // make transparency color if necessary
            if (transparentColor != null) {
                bufferedImage = makeImageTransparent(bufferedImage, transparentColor.intValue());
                // set transparent color to null, because transparency was added to buffer already
                transparentColor = null;
            }

            mLogger.startMeasure("Encoding image and sending it to the client");

            // Any input that is not PNG, including JPEG, is re-encoded as GIF after it has been
            // modified.
            if (isPngImage || forcePng==true) {
                response.setContentType("image/png");
                // PngEncoderB writes no transparent palette entry, so such an image goes as ARGB
                if (bufferedImage.getTransparency()==Transparency.BITMASK) bufferedImage = imageToBufferedImage(bufferedImage);
                PngEncoderB enc = new PngEncoderB(bufferedImage, true, PngEncoderB.FILTER_NONE, 2);
                response.getOutputStream().write(enc.pngEncode());
            }
            else {
                response.setContentType("image/gif");
                Gif89Encoder gifenc = new Gif89Encoder(bufferedImage);
                gifenc.encode(response.getOutputStream());
            }
        }
    }


    /** makes some pixels in an image transparent
     */
    private BufferedImage makeImageTransparent(BufferedImage bufferedImage, int transparentColor) { 
        // If image buffer is TYPE_INT_ARGB then its pixels are modified in place,
        //   otherwise a new TYPE_INT_ARGB buffer is created.

        int[] source_rgb = getImagePixels(bufferedImage, BufferedImage.TYPE_INT_ARGB);
        int[] target_rgb;

        BufferedImage target_image;

        // An ARGB int buffer is modified in place and the same image object is returned.
        if (source_rgb!=null) {
            // source and target are identically
            target_rgb = source_rgb;
            target_image = bufferedImage;
        }
        else {
            // copy source image into new buffer
            int w = bufferedImage.getWidth();
            int h = bufferedImage.getHeight();

            // An RGB int buffer is read directly. Any other type is converted through getRGB.
            if ((source_rgb=getImagePixels(bufferedImage, BufferedImage.TYPE_INT_RGB))==null) {
                source_rgb = bufferedImage.getRGB(0, 0, w, h, new int[w*h], 0, w);
            }

            target_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            target_rgb = getImagePixels(target_image, BufferedImage.TYPE_INT_ARGB);
        }

        // remove transparent color
        for (int i=source_rgb.length-1; i>=0; i--) {
            // Only the low 24 bits are compared, so alpha is ignored. A match becomes 0, which is
            // fully transparent.
            target_rgb[i] = ((source_rgb[i] & 0xffffff) == transparentColor) ? 0 : source_rgb[i];
        }

        return target_image;
    }

    /** returns all pixels of the buffered image. The format of the pixels
     *  is ARGB, line by line
     */
    int[] getImagePixels(BufferedImage image) {
        // A getRGB copy is detached from the image, so writing to it does not change the image.
        // The array of an int-backed image does change it.
        int[] result = getImagePixels(image, new int[]{BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_RGB});
        if (result==null) {
            result = new int[image.getWidth()*image.getHeight()];
            image.getRGB(0, 0, image.getWidth(), image.getHeight(), result, 0, image.getWidth());
        }
        return result;
    }

    /** clips the image.
     * @return A BufferedImage, containing the clipped image
     */
    private BufferedImage resizeClippedImage(BufferedImage bufferedImage, ImageParameters imgParams, Integer transparentColor) {
        int[] source_pix = getImagePixels(bufferedImage);

        BufferedImage target_image = new BufferedImage(imgParams.getInputPixelRect().getWidth(),
                                                       imgParams.getInputPixelRect().getHeight(),
                                                       BufferedImage.TYPE_INT_ARGB);
        int[] target_pix = getImagePixels(target_image, BufferedImage.TYPE_INT_ARGB);

        // Only the overlap between the source rectangle and the output rectangle is copied. The
        // rest of the target stays 0, which is transparent.
        IntRectangle pixelRange = imgParams.getPixelRect().intersect(imgParams.getInputPixelRect());
        
        // Source coordinates are relative to the source rectangle. For example, overlap left 10
        // with source left 4 starts at source column 6.
        final int source_ofs_x = pixelRange.getLeft() - imgParams.getPixelRect().getLeft();
        final int source_ofs_y = pixelRange.getTop() - imgParams.getPixelRect().getTop();

        for (int yt = pixelRange.getTop(), ys=source_ofs_y; yt <= pixelRange.getBottom(); yt++,ys++) {
            // Target rows are as wide as the input rectangle, and source rows as wide as the pixel
            // rectangle.
            int target_row = yt * imgParams.getInputPixelRect().getWidth();
            int source_row = ys * imgParams.getPixelRect().getWidth();
            if (transparentColor==null) {
                // no check for transparency
                System.arraycopy(source_pix, source_row+source_ofs_x, target_pix, target_row+pixelRange.getLeft(), pixelRange.getWidth());
            }
            else {
                // transparency check
                for (int xt=pixelRange.getLeft(), xs=source_ofs_x; xt <= pixelRange.getRight(); xt++,xs++) {
                    int color = source_pix[source_row + xs];
                    target_pix[target_row + xt] = ((color & 0xffffff)==transparentColor.intValue()) ? 0 : color;
                }
            }
        }

        return target_image;
    }
    
    /** finds the color index in the GIF image file in the palette for a given RGB color
     */
    private int determineGifPaletteIndex(byte[] image, int color) throws IOException {
        mLogger.startMeasure("Adding transparency for GIF");

        int[] palette = extractGifPalette(image);

        for (int i=0; i<palette.length; i++) {
            if (palette[i] == color) return i;
        }

        // if we reach this point then transparent color is not in the GIF color palette
        return -1;
    }
    
    /** Send an empty Image to the client.
     *  @param imageFormat "png" for a PNG image, otherwise a GIF image is sent
     * @param imgParams details about the size of the image. Must not be null
     *  @param response send the image to this client
     */       
    public void writeEmptyImage(String imageFormat,
                                ImageParameters imgParams,
                                HttpServletResponse response) throws IOException {
        // A new ARGB buffer is all zeros, so the image is fully transparent.
        BufferedImage bufferedImage = new BufferedImage(imgParams.getInputPixelRect().getWidth(),
                                                        imgParams.getInputPixelRect().getHeight(),
                                                        BufferedImage.TYPE_INT_ARGB);
        if (imageFormat.toLowerCase().equals("png")) {
            response.setContentType("image/png");
            PngEncoderB enc = new PngEncoderB(bufferedImage, true, PngEncoderB.FILTER_NONE, 2);
            response.getOutputStream().write(enc.pngEncode());
        }
        else {
            response.setContentType("image/gif");
            Gif89Encoder gifenc = new Gif89Encoder(bufferedImage);
            gifenc.encode(response.getOutputStream());
        }
    }

    // Conversion Image <-> BufferedImage routines
    private static BufferedImage imageToBufferedImage(Image image) {
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null),
                                                        image.getHeight(null),
                                                        BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bufferedImage.createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return bufferedImage;
    }

    /** converts an image into an indexed image; the GIF writer builds the palette from the
     *  colors of the image (reduced to 256 colors if there are more) */
    private static BufferedImage imageToIndexedImage(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }
    
    /** retrieves the most frequent color in a given image */
    protected int findMostFrequentColor(BufferedImage image) {
        HashMap colorCounts = new HashMap();

        final int w = image.getWidth();
        final int h = image.getHeight();

        int maxColor0 = -1;
        int maxColor1 = -1;

        int maxCount0 = 0;
        int maxCount1 = 0;

        int remainingPixels = w * h;

        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                remainingPixels--;

                Integer color = new Integer(image.getRGB(x,y) & 0xffffff);

                // increment color count
                Integer count = (Integer)colorCounts.get(color);
                if (count==null) {
                    count = new Integer(1);
                }
                else {
                    count = new Integer(count.intValue() + 1);
                }

                if (count.intValue() > maxCount0) {
                    // When the leading color only counts up again, it keeps its place and the
                    // runner-up is left alone. Only a different color pushes the old leader down
                    // to second place.
                    if (maxColor0 != color.intValue()) {
                        // current color will replace color 0, and color 0 will be realeased to color 1
                        maxColor1 = maxColor0;
                        maxCount1 = maxCount0;

                        maxColor0 = color;
                    }
                    maxCount0 = count;
                    
                    // did we already find our maximum color?
                    if (maxCount0 > maxCount1 + remainingPixels) return maxColor0;
                }
                else if (count.intValue() > maxCount1) {
                    // current color is the new color 1
                    maxColor1 = color;
                    maxCount1 = count;
                }

                // store new count for this color
                colorCounts.put(color, count);
            }
        }

        return maxColor0;
    }
    
    /**
     * This routine returns the data buffer which is used for this buffered image.
     *
     * If the buffer type of the image is not allowed in the parameter or if the image
     * does not have an array based buffer, then null is returned instead.
     * @param image the image for which the information shall be calculated
     * @param type if image type matches "type" then return the array based buffer
     * @return The buffer of the image 'image' if it has an array based buffer
     *  of the type that matched the one of the type parameter; otherwise null is returned.
     */
    int[] getImagePixels(BufferedImage image, int type) {
        return getImagePixels(image, new int[]{type});
    }
    
    /**
     * This routine returns the data buffer which is used for this buffered image.
     *
     * If the buffer type of the image is not allowed in the parameter or if the image
     * does not have an array based buffer, then null is returned instead.
     * @param image the image for which the information shall be calculated
     * @param types the buffer type must be one of that types
     * @return The buffer of the image 'image' if it has an array based buffer
     *  of a type that matched the one of the type parameter; otherwise null is returned.
     */
    int[] getImagePixels(BufferedImage image, int[] types) {
        for (int i=0; i<types.length; i++) {
            if ((image!=null) && (image.getType()==types[i])) {
                DataBuffer buffer = image.getRaster().getDataBuffer();
                if (buffer instanceof DataBufferInt && buffer.getNumBanks() ==1) {
                    // Returns the backing array itself, not a copy. Writes to it change the image
                    // directly.
                    return ((DataBufferInt)buffer).getData();
                }
            }
        }
        return null;
    }               

    /** adds a watermark to a TYPE_INDEXED_8 image buffer
     *  @param buffer image buffer to which watermark is added
     *  @param wathermarkHash hash value for location of watermark, null => it is more or less random
     */
    protected BufferedImage addWatermark(BufferedImage buffer,
                                         Long watermarkHash) {
        mLogger.startMeasure("Watermark: Filling up palette");
        
        final byte[] reds = new byte[256];
        final byte[] greens = new byte[256];
        final byte[] blues = new byte[256];
        
        // Getting indexed color model from image buffer; a transparent entry keeps its index
        int transparentPixel = -1;

        try {
            IndexColorModel colorModel = (IndexColorModel)buffer.getColorModel();
            transparentPixel = colorModel.getTransparentPixel();
            
            int colorCount = colorModel.getMapSize();
            byte[] origReds = new byte[colorCount];
            byte[] origGreens = new byte[colorCount];
            byte[] origBlues = new byte[colorCount];
            
            colorModel.getReds(origReds);
            colorModel.getGreens(origGreens);
            colorModel.getBlues(origBlues);
            
            // find black color(s)
            // Only the colors before the second black color are used
            int blackCount = 0;
            int i=0;
            // The scan stops at the second pure black entry. Its index becomes the number of base
            // colors. If there is at most one black entry, all colors of the map are used.
            for (; (i<colorCount); i++) {
                if (origReds[i]==0 && origGreens[i]==0 && origBlues[i]==0) {
                    blackCount++;
                    if (blackCount>1) break;
                }
            }
            
            // re-initialize fade colors
            colorCount = i; // index at second black color appearance is the number of colors to be used

            // fill up missing colors
            int numShades = (256 - colorCount) / colorCount;
            int numShadesLighter = numShades / 2;
            int numShadesDarker = numShades - numShadesLighter;
            
            for (i=0; i<colorCount; i++) {
                reds[i] = origReds[i];
                greens[i] = origGreens[i];
                blues[i] = origBlues[i];
            }

            int counter = colorCount;

            for (int shade=0; shade<numShadesLighter; shade++) {
                for (i=0; i<colorCount; i++) {
                    int red   = reds[i] & 0xff;
                    int green = greens[i] & 0xff;
                    int blue  = blues[i] & 0xff;

                    int maxRed   = (int)((1.0f - mWatermarkAlpha) * red   + mWatermarkAlpha * 255.0f);
                    int maxGreen = (int)((1.0f - mWatermarkAlpha) * green + mWatermarkAlpha * 255.0f);
                    int maxBlue  = (int)((1.0f - mWatermarkAlpha) * blue  + mWatermarkAlpha * 255.0f);
                    // Blends linearly between the base color and its fully faded value. Shade 0
                    // lies nearest the faded value and the last shade nearest the base. For
                    // example, with numShadesLighter 7 and shade 0, red = (red*1 + maxRed*7)/8.
                    reds[counter]   = (byte)((red   * (shade+1)
                                              + maxRed * (numShadesLighter-shade))
                                             / (numShadesLighter+1));
                    greens[counter] = (byte)((green * (shade+1)
                                              + maxGreen * (numShadesLighter-shade))
                                             / (numShadesLighter+1));
                    blues[counter]  = (byte)((blue  * (shade+1)
                                              + maxBlue * (numShadesLighter-shade))
                                             / (numShadesLighter+1));
                    counter++;
                }
            }

            for (int shade=0; shade<numShadesDarker; shade++) {
                for (i=0; i<colorCount; i++) {
                    int red   = reds[i] & 0xff;
                    int green = greens[i] & 0xff;
                    int blue  = blues[i] & 0xff;
                    // Same fade as the lighter shades, but toward black: the target is the base
                    // color scaled by (1 - alpha).
                    int maxRed   = (int)((1.0f - mWatermarkAlpha) * red   + mWatermarkAlpha * 0.0f);
                    int maxGreen = (int)((1.0f - mWatermarkAlpha) * green + mWatermarkAlpha * 0.0f);
                    int maxBlue  = (int)((1.0f - mWatermarkAlpha) * blue  + mWatermarkAlpha * 0.0f);
                    reds[counter]   = (byte)((red   * (shade+1)
                                              + maxRed * (numShadesDarker-shade))
                                             / (numShadesDarker+1));
                    greens[counter] = (byte)((green * (shade+1)
                                              + maxGreen * (numShadesDarker-shade))
                                             / (numShadesDarker+1));
                    blues[counter]  = (byte)((blue  * (shade+1)
                                              + maxBlue * (numShadesDarker-shade))
                                             / (numShadesDarker+1));
                    counter++;
                }
            }
        } catch (ClassCastException e) {}

        // Calculation of watermark position
        Random watermarkRandom;
        // If hash is null then add a completely random watermarkhash, otherwise use the hash
        if (watermarkHash==null)
            watermarkRandom = new Random();
        else
            // the same hash gives the same watermark positions
            watermarkRandom = new Random(watermarkHash.longValue());

        // Find maximal range to move watermark image to top, left, right and
        // bottom without clipping the image
        final int halfWidth  = buffer.getWidth(null)  / 2;
        final int halfHeight = buffer.getHeight(null) / 2;
        // Limits the random shift so that each watermark stays inside its own quadrant. The value
        // is at least 0, so nextInt always gets a positive bound.
        final int xMax       = Math.max(0, halfWidth-mWatermarkImage.getWidth(null));
        final int yMax       = Math.max(0, halfHeight-mWatermarkImage.getHeight(null));

        mLogger.startMeasure("Watermark: Preparing new image buffer");

        // create new buffer image with new palette which is the mixture
        // between the watermark color and the original image color.
        final BufferedImage newBuffer = new BufferedImage(buffer.getWidth(null),
                                                          buffer.getHeight(null),
                                                          BufferedImage.TYPE_BYTE_INDEXED,
                                                          new IndexColorModel(8, 256,
                                                                              reds,
                                                                              greens,
                                                                              blues,
                                                                              transparentPixel));

        // Paint image data into new buffer

        mLogger.startMeasure("Watermark: Painting main image");
        
        WritableRaster raster = newBuffer.getRaster();

        // fast paint using getPixels() and setPixels method
        {
            Raster srcRaster = buffer.getRaster();
            final int w = srcRaster.getWidth();
            final int h = srcRaster.getHeight();
            final int[] pixBuf = new int[w];
            // Raw samples are copied unchanged. The base colors keep their positions in the new
            // palette, so the palette indices of an indexed source still stand for the same
            // colors.
            for (int y=0; y<h; y++) {
                srcRaster.getPixels(0, y, w, 1, pixBuf);
                raster.setPixels(0, y, w, 1, pixBuf);
            }
        }

        // Paint the watermark into the image data

        mLogger.startMeasure("Watermark: Painting watermarks");

        // Packs the new palette as 0x00RRGGBB. Entries that were never filled are 0, which is
        // black.
        final int palette[] = new int[reds.length];
        for (int i=0; i<palette.length; i++) {
            palette[i] = ((reds[i] & 0xff) << 16) | ((greens[i] & 0xff) << 8) | (blues[i] & 0xff); 
        }
        
        // If set, then paint an image palette into the top left corner => DEBUG
        if (mShowDebugImagePalette) {
            // A 16x16 square showing all 256 palette indices, one row of 16 after another.
            final int[] buf = new int[16];
            for (int y=0; y<16; y++) {
                for (int x=0; x<16; x++) {
                    buf[x] = y*16+x;
                }
                raster.setPixels(0, y, buf.length, 1, buf);
            }
        }

        // One cache is shared by all four paintWatermark calls. A blended color seen once skips
        // the linear palette search afterwards.
        HashMap reverseLookup = new HashMap(1000);

        // One watermark is painted into each quadrant, each at its own random offset. With the
        // same hash the offsets repeat, because the Random is seeded.
        paintWatermark(raster, palette, transparentPixel, reverseLookup, watermarkRandom.nextInt(xMax+1), watermarkRandom.nextInt(yMax+1));
        paintWatermark(raster, palette, transparentPixel, reverseLookup, watermarkRandom.nextInt(xMax+1) + halfWidth, watermarkRandom.nextInt(yMax+1));
        paintWatermark(raster, palette, transparentPixel, reverseLookup, watermarkRandom.nextInt(xMax+1), watermarkRandom.nextInt(yMax+1) + halfHeight);
        paintWatermark(raster, palette, transparentPixel, reverseLookup, watermarkRandom.nextInt(xMax+1) + halfWidth, watermarkRandom.nextInt(yMax+1) + halfHeight);

        return newBuffer;
    }

    /// paints a watermark into the raster; fading the background color of
    // an internal color reverse map is updated; transparent pixels stay as they are
    private void paintWatermark(WritableRaster raster, int[] palette, int transparentPixel, HashMap reverseLookup, int startX, int startY) {
        final int w = mWatermarkImageWidth;
        final int h = mWatermarkImageHeight;
        int[] tPixBuf = new int[w];
        int sIdx;

        for (int y=0; y<h; y++) {
            // get current target pixels
            raster.getPixels(startX, startY+y, w, 1, tPixBuf);
            for (int x=0; x<w; x++) {
                sIdx = y*w + x;
                if (tPixBuf[x] != transparentPixel) {
                    // fill current target pixel
                    
                    // get target and source color and alpha values
                    final int tc = palette[tPixBuf[x]];
                    final int sc = mWatermarkImageColorData[sIdx];
                    final int a = mWatermarkImageAlphaData[sIdx];
                    final int aCompl = (1 << WATERMARK_PAINT_SHIFT) - a;
                    
                    // merge target and source colors
                    final int r = (aCompl * ((tc >> 16) & 0xff) + a * ((sc >> 16) & 0xff)) >> WATERMARK_PAINT_SHIFT;
                    final int g = (aCompl * ((tc >> 8) & 0xff) + a * ((sc >> 8) & 0xff)) >> WATERMARK_PAINT_SHIFT;
                    final int b = (aCompl * ((tc) & 0xff) + a * ((sc) & 0xff)) >> WATERMARK_PAINT_SHIFT;

                    // find nearest index for merged color
                    final Integer key = new Integer((r << 16) | (g << 8) | b);
                    Integer nearestColObj = (Integer)reverseLookup.get(key);
                    int nearestCol;
                    if (nearestColObj!=null) {
                        nearestCol = nearestColObj.intValue();
                    }
                    else {
                        // slow linear search for at least one necessary color in
                        // palette that matches best to the new color
                        nearestCol = 0;
                        int minDiff = Integer.MAX_VALUE;
                        // Picks the palette entry with the smallest squared RGB distance. When
                        // distances are equal, the lower index wins.
                        for (int i=0; i<palette.length; i++) {
                            if (i == transparentPixel) continue;
                            final int pc = palette[i];
                            // Palette values never have bits above 23 set, so a plain shift
                            // already gives the red part.
                            final int diffR = (r) - (pc >> 16);
                            final int diffG = (g) - ((pc >> 8) & 0xff);
                            final int diffB = (b) - ((pc) & 0xff);
                            final int diff = diffR*diffR + diffG*diffG + diffB*diffB;
                            if (diff < minDiff) {
                                minDiff = diff;
                                nearestCol = i;
                            }
                        }
                        reverseLookup.put(key, new Integer(nearestCol));
                    }

                    // store new index for this color
                    tPixBuf[x] = nearestCol;
                    
                }
            }
            raster.setPixels(startX, startY+y, w, 1, tPixBuf);
        }
    }

    /** returns true if the data is in GIF format */
    protected boolean isGifImage(byte[] image) {
        // Checks only the 3-byte signature "GIF", not the version.
        return (image[0] == 'G') && (image[1] == 'I') && (image[2] == 'F');
    }

    /** returns true if the data is in PNG format
    */
    protected boolean isPngImage(byte[] image) {
        // Checks the fixed 8-byte PNG signature.
        return (image.length > 8) &&
            ((image[0] & 0xff) == 0x89) && ((image[1] & 0xff) == 0x50) && ((image[2] & 0xff) == 0x4e) && ((image[3] & 0xff) == 0x47) &&
            ((image[4] & 0xff) == 0x0d) && ((image[5] & 0xff) == 0x0a) && ((image[6] & 0xff) == 0x1a) && ((image[7] & 0xff) == 0x0a);
    }

    /** extracts a color palette from a GIF image given in "image"
     */
    protected int[] extractGifPalette(byte[] image) {
        final int paletteColorCount = getGifPaletteColorCount(image);
        int[] palette = new int[paletteColorCount];
        int paletteOffset = 13;

        for (int i=0; i<paletteColorCount; i++) {
            final int pos = paletteOffset + i*3;
            // The global color table starts right after the 13-byte header, with 3 bytes (R, G, B)
            // per entry. The masks remove the sign extension of Java bytes.
            palette[i] = ((image[pos+0] << 16) & 0xff0000) | ((image[pos+1] << 8) & 0xff00) | (image[pos+2] & 0xff);
        }

        return palette;
    }

    /** returns the number of color entries in the GIF palette of the image
     */
    protected int getGifPaletteColorCount(byte[] image) {
        // test and get color count
        if (!isGifImage(image)) throw new IllegalArgumentException("image data is not in GIF format");
        // Byte 10 is the packed field of the GIF logical screen descriptor. Bit 0x80 marks that a
        // global color table is present.
        int packedFields = image[10] & 0xff;
        if ((packedFields & 0x80) == 0) throw new IllegalArgumentException("image data has no palette");
        
        // The low 3 bits n give 2^(n+1) entries. For example, 7 gives 256 and 0 gives 2.
        return 1 << ((packedFields & 0x07) + 1);
    }
    
    /** modifies the binary GIF image data so that every pixel with the
     *  color data 'transparentColor' is transparent now.
     * @param image binary GIF image data
     * @param transparentColor color as 0x00RRGGBB integer to be transparent in 'image'
     */
    protected byte[] makeGifImageTransparent(byte[] image, int transparentColor) throws IOException {
        // Returns -1 when the color is not in the palette. In that case the bytes are returned
        // untouched.
        final int transparentIndex = determineGifPaletteIndex(image, transparentColor);
    
        if (transparentIndex == -1) {
            // color not in palette, no transparency changes required
            return image;
        }
        else {
            // color to be set to transparent is part of the palette
            
            final int paletteColorCount = getGifPaletteColorCount(image);
            // The first byte after the global color table. For example, a 256-color table gives 13
            // + 768 = 781.
            final int graphicControlOffset = 13 + paletteColorCount * 3; // 13 is the header size of GIF
            
            if ((image[graphicControlOffset] == 0x21) && (image[graphicControlOffset+1] == (byte)0xf9)) {
                // just modify the transparency extension
                // not completely sure, if this works
                image[graphicControlOffset+3] = (byte)(image[graphicControlOffset+3] | 1); // set the transparent bit
                image[graphicControlOffset+6] = (byte)transparentIndex;
            }
            else {
                byte[] oldImage = image;
                // Makes room for the 8-byte Graphic Control Extension, which is inserted just
                // before the rest of the stream.
                image = new byte[oldImage.length+8];

                System.arraycopy(oldImage, 0, image, 0, graphicControlOffset);
                System.arraycopy(oldImage,
                                 graphicControlOffset,
                                 image,
                                 graphicControlOffset+8,
                                 oldImage.length-graphicControlOffset);
                
                // Modify version of GIF image header
                image[4] = '9';
                
                // Create 8 byte Graphics Control Extension
                image[graphicControlOffset+0] = 0x21;
                // extension label is 0xf9
                image[graphicControlOffset+1] = (byte)0xf9;
                // Block size: four data bytes follow (packed fields, 2-byte delay, transparent
                // index).
                image[graphicControlOffset+2] = 0x04;
                // packed fields: transparent color flag set
                image[graphicControlOffset+3] = 0x01;
                // delay 2 byte === 0
                image[graphicControlOffset+4] = 0;
                image[graphicControlOffset+5] = 0;
                // transparent palette index
                image[graphicControlOffset+6] = (byte)transparentIndex;
                // block terminator
                image[graphicControlOffset+7] = 0;
            }
            return image;
        }
    }

    /** writes the data of a map into a file.
     *  @param baseFileName first part of file name, do not include the last part; the last part, 0 or a number, is used to create a unique file name
     *  @param fileExtension file extension, appended to the file name
     *  @param data data which should be logged
     */
    protected void writeDebugFile(String baseFileName, String fileExtension, byte[] data) throws IOException {
        File file;
        int id = 0;
        // Tries base0ext, base1ext, and so on until it finds a name that does not exist yet.
        do {
            file = new File(baseFileName+id+fileExtension);
            id++;
        } while (file.exists());

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            
            mLogger.info("Wrote debug file: "+file.getAbsolutePath());
        }
        finally {
            if (out!=null) out.close();
        }
    }
}
