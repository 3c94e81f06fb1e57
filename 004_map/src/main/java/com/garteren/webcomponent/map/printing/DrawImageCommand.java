package com.garteren.webcomponent.map.printing;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** "drawImage()" for the print service */
public class DrawImageCommand extends DrawCommand {
    //--------------------------------------------------------------------------
    // Private variable directives
    //--------------------------------------------------------------------------

    /** URL of image to be drawn */
    protected String mURL;

    /** X coordinate of the top left corner in the source image */
    protected double mSx;

    /** Y coordinate of the top left corner in the source image */
    protected double mSy;


    /** Width of the source image */
    protected double mSwidth;

    /** Height of the source image */
    protected double mSheight;

    /** X coordinate in current user space */
    protected double mDx;

    /** Y coordinate in current user space */
    protected double mDy;

    /** Width to which the image in the source is scaled */
    protected double mDwidth;

    /** Height to which the image in the source is scaled */
    protected double mDheight;

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    /** Creates a new "drawImage" command with the given parameters */
    public DrawImageCommand(String url, double sx, double sy, double swidth, double sheight,
                            double dx, double dy, double dwidth, double dheight) {
        mURL = url;
        mSx = sx;
        mSy = sy;
        mSwidth = swidth;
        mSheight = sheight;
        mDx = dx;
        mDy = dy;
        mDwidth = dwidth;
        mDheight = dheight;
    }

    /** Draws the image */
    public void execute() throws Exception {
        // Posted image data for this exact URL is used first; otherwise the image is fetched over
        // HTTP.
        BufferedImage image = mPrintService.loadImage(mURL);
        double sWidth = mSwidth;
        double sHeight = mSheight;
        // -1 for the source width or height means the full image size.
        if (sWidth == -1) {
            sWidth = image.getWidth();
        }
        if (sHeight == -1) {
            sHeight = image.getHeight();
        }

        double dWidth = mDwidth;
        double dHeight = mDheight;

        AffineTransform transform = mPrintService.mCurrentGfx.getTransform();
        double scale = transform.getScaleX();
        // Rounding to three decimals makes near-identity scales such as 0.9999 count as 1. Only
        // the X scale is checked.
        scale = Math.round(scale * 1000) / 1000.d;
        // Under real scaling, half a pixel is added before rounding. With dx 0 and dWidth 255.4,
        // the right edge becomes round(255.9) = 256 instead of 255.
        if ((scale != 0) && (scale != 1) && (scale != -1)) {
            dWidth += .5;
            dHeight += .5;
        }
        // Perform the actual drawImage call and fail if the image was not completely rendered
        if (!mPrintService.mCurrentGfx.drawImage(image,
                // Destination boundaries
                (int) Math.round(mDx),
                (int) Math.round(mDy),
                (int) Math.round(mDx + dWidth),
                (int) Math.round(mDy + dHeight),

                // Source boundaries
                (int) Math.round(mSx),
                (int) Math.round(mSy),
                (int) Math.round(mSx + sWidth),
                (int) Math.round(mSy + sHeight),
                null)) {
            // A false return aborts rendering, and end() then discards the queue.
            throw new IllegalStateException("Image not completely rendered");
        }
    }

    /**
     * Returns the image's URL, used for estimating the size of the command queue
     */
    protected String getURL() {
        // addCommand counts 2 bytes per URL character toward the queue size limit.
        return mURL;
    }
}
