/*
 * Draws one string on the print service's graphics using the service's current font settings,
 * stroke color and alignment flags. The given point is shifted by the text's measured bounds so
 * that it acts as the left, centre or right edge horizontally and the top, middle or bottom
 * vertically.
 */
package com.garteren.webcomponent.map.printing;

import java.awt.geom.Rectangle2D;

/** "drawText()" for the print service */
public class DrawTextCommand extends DrawCommand {
    //--------------------------------------------------------------------------
    // Private variable directives
    //--------------------------------------------------------------------------

    /** The text to be printed */
    protected String mText;

    /** X coordinate */
    protected double mX;

    /** Y coordinate */
    protected double mY;

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    /** Creates a "drawText()" command with the given parameters */
    public DrawTextCommand(String text, double x, double y) {
        mText = text;
        mX = x;
        mY = y;
    }

    /** Prints the text */
    public void execute() throws Exception {
        // The font must be applied first so that the ascent and bounds below are measured with the
        // current font.
        mPrintService.applyFontStyle();
        mPrintService.mCurrentGfx.setColor(mPrintService.mStrokeColor);
        int ascent = mPrintService.mCurrentGfx.getFontMetrics().getAscent();

        // By default, always display text top left
        double x = mX;
        // drawString takes a baseline Y, so adding the ascent puts the top of the text at mY; for
        // example, mY 100 with ascent 12 gives baseline 112.
        double y = mY + ascent;


        // Bounds are measured only when a flag other than left or top is set, since ALIGN_LEFT and
        // ALIGN_TOP need no shift.
        if ((mPrintService.mTextAlignment & (PrintService.ALIGN_MID_HORIZ | PrintService.ALIGN_RIGHT | PrintService.ALIGN_MID_VERT | PrintService.ALIGN_BOTTOM)) != 0) {
            Rectangle2D bounds = mPrintService.mCurrentGfx.getFont().getStringBounds(mText,
                    mPrintService.mCurrentGfx.getFontRenderContext());
            // Right takes precedence over centre if both bits are set, and bottom likewise over
            // middle.
            if ((mPrintService.mTextAlignment & PrintService.ALIGN_RIGHT) != 0) {
                x -= bounds.getWidth();
            } else if ((mPrintService.mTextAlignment & PrintService.ALIGN_MID_HORIZ) != 0) {
                x -= bounds.getWidth() / 2.0;
            }
            if ((mPrintService.mTextAlignment & PrintService.ALIGN_BOTTOM) != 0) {
                y -= bounds.getHeight();
            } else if ((mPrintService.mTextAlignment & PrintService.ALIGN_MID_VERT) != 0) {
                // For example, a text height of 14 moves the baseline up by 8, from 112 to 104.
                y -= (bounds.getHeight() / 2) + 1;
            }
        }

        mPrintService.mCurrentGfx.drawString(mText, (float) x, (float) y);
    }
}
