package com.garteren.webcomponent.map;

import com.garteren.webcomponent.map.renderer.AbstractMapRenderer;

import javax.servlet.http.HttpServletRequest;

public class ImageParameters {

	private DoubleRectangle logicalInputRect;
	private IntRectangle pixelInputRect;
	private int inputAngle;
	
	private DoubleRectangle logicalRect;
	private IntRectangle pixelRect;


	/**
	 * Create this object from the provided request.
	 * 
	 * @param req		  : a map image request
	 * @param borderWidth : border width in pixels to resize by, ignored if not positive
	 * @param rectMax	  : the maximum logical rectangle to clip to, may be null
	 */
	public ImageParameters(HttpServletRequest req, int borderWidth, DoubleRectangle rectMax) {
		
		parse(req);
		resizeAndClip(borderWidth, rectMax);
	}


	/**
	 * Parse the request
	 * 
	 * @param req
	 */
	private void parse(HttpServletRequest req) {
		
		// extract logical rect
		logicalInputRect = parseRectangle(req);
		
		// extract pixel rect
		int width = getRequestParamInt(req, "width");
		int height = getRequestParamInt(req, "height");
		// The pixel rectangle is inclusive, so a width of 256 spans 0..255.
		pixelInputRect = new IntRectangle(0, 0, width - 1, height - 1);

		// read angle
		inputAngle = 0;
		String angleString = AbstractMapRenderer.getRequestParameter(req, "angle");
		if (angleString != null) {
			// Throws NumberFormatException if the value is not an integer; a missing angle
			// parameter means 0.
			inputAngle = Integer.parseInt(angleString);
		}
	}
	
	
	private static int getRequestParamInt(HttpServletRequest req, String key) {
		// A missing or non-numeric parameter throws NumberFormatException.
		return Integer.parseInt(getRequestParamString(req, key));
	}	

	
	private static String getRequestParamString(HttpServletRequest req, String key) {
		return AbstractMapRenderer.getRequestParameter(req, key);
	}	
	

	private static DoubleRectangle toMercator(DoubleRectangle rect, String coordFormat) {
		
		// A missing, empty or unknown format is taken to be Mercator already and is returned
		// unchanged.
		if (coordFormat == null || coordFormat.length() < 1 || coordFormat.equals("PTV_MERCATOR")) {
			return rect;
		}
		else if (coordFormat.equals("PTV_SMARTUNITS")) {
			// Linear mapping from smart units to Mercator: 0 maps to -2.0015087E07.
			return new DoubleRectangle(rect.getLeft() * CoordUtil.SMART_UNIT - 2.0015087E07,
									   rect.getTop() * CoordUtil.SMART_UNIT - 2.0015087E07,
									   rect.getRight() * CoordUtil.SMART_UNIT - 2.0015087E07,
									   rect.getBottom() * CoordUtil.SMART_UNIT - 2.0015087E07, true);
		}
		return rect;
	}
	
	
	/**
	 * Extract the logical rectangle from the request
	 * 
	 * @param req
	 * @return the logical rectangle in Mercator coordinates
	 */
	public static DoubleRectangle parseRectangle(HttpServletRequest req) {
		
		int left = getRequestParamInt(req, "left");
		int right = getRequestParamInt(req, "right");
		int top = getRequestParamInt(req, "top");
		int bottom = getRequestParamInt(req, "bottom");
		String fmt = getRequestParamString(req, "coordformat");

		DoubleRectangle rc = new DoubleRectangle(left, top, right, bottom, true);
		return toMercator(rc, fmt);
	}
	

	private ImageParameters() {}


	/**
	 * Correct the parameters.
	 * 
	 * Right now we resize and clip only if no angle is given.
	 */ 
	private void resizeAndClip(int borderWidth, DoubleRectangle rectMax) {
	
		// Working copies are made, so the input rectangles stay unchanged for isClipped and the
		// input getters.
		logicalRect = (DoubleRectangle) logicalInputRect.clone();
		pixelRect = (IntRectangle) pixelInputRect.clone();

		// When an angle is given, the border and the clipping are skipped, and the output equals
		// the input.
		if (inputAngle == 0) {
			if (borderWidth > 0) {
				resize(borderWidth);			
			}
			if (rectMax != null) {
				clip(rectMax);
			}
		}		
	}	


	/**
	 * Make sure that the logical rect does not exceed the given maximum rect.
	 */
	private void clip(DoubleRectangle rectMax) {
		
		// Pixels per logical unit on each axis, taken before clipping.
		double pplux = pixelRect.getWidth() / logicalRect.getWidth();
		double ppluy = pixelRect.getHeight() / logicalRect.getHeight();
		
		// this is the bounding box as it should be
		DoubleRectangle clippedRect = logicalRect.intersect(rectMax); 
		 
		// consistently round from left and top, according to the point 
		// where the old logical rect width crosses the west (left) edge
		double dl = pplux * (clippedRect.getLeft() - logicalRect.getLeft()) + pixelRect.getLeft();
		// Logical y grows upward (top > bottom), so the top offset is measured downward from the
		// old top.
		double dt = ppluy * (logicalRect.getTop() - clippedRect.getTop()) + pixelRect.getTop();
		 
		// ...and accordingly from right and bottom
		double dr = dl + pplux * clippedRect.getWidth() - 1.0;  
		double db = dt + ppluy * clippedRect.getHeight() - 1.0;
 
		// integers
		int il = (int) Math.round(dl);
		int it = (int) Math.round(dt);
		int ir = (int) Math.round(dr);
		int ib = (int) Math.round(db);
		
		// correct logical rect representing the new pixel rect
		clippedRect.setLeft(clippedRect.getLeft() + (il - dl) / pplux);
		clippedRect.setTop(clippedRect.getTop() - (it - dt) / ppluy);
		clippedRect.setRight(clippedRect.getRight() - (dr - ir) / pplux);
		clippedRect.setBottom(clippedRect.getBottom() + (db - ib) / ppluy);
		
		logicalRect = clippedRect;
		pixelRect = new IntRectangle(il, it, ir, ib);
	}


	/**
	 * Resize the pixel and logical rects by the given border width, keeping
	 * the aspect ratio for the border height.
	 * 
	 * @param borderWidth
	 */
	private void resize(int borderWidth) {
		
		// Example: borderWidth 10 on a 400x300 pixel rect gives a borderHeight of 8 (7.5 rounded).
		int borderHeight = (int) Math.round(((double) borderWidth * pixelRect.getHeight() 
											  / pixelRect.getWidth()));
		
		double logBorderW = (double) borderWidth / pixelRect.getWidth() * logicalRect.getWidth(); 
		// Derived from the logical aspect ratio, so it matches borderHeight only when the pixel
		// and logical aspect ratios agree.
		double logBorderH = logBorderW * logicalRect.getHeight() / logicalRect.getWidth();
		
		logicalRect.resize(logBorderW, logBorderH);
		pixelRect.resize(borderWidth, borderHeight);
	}


	public IntRectangle getPixelRect() {
		return pixelRect;
	}


	public DoubleRectangle getLogicalRect() {
		return logicalRect;
	}
	
	public IntRectangle getInputPixelRect() {
		return pixelInputRect;
	}


	public DoubleRectangle getInputLogicalRect() {
		return logicalInputRect;
	}


	public int getAngle() {
		return inputAngle;
	}
	
	public boolean isClipped() {
		// True whenever the border resize or the clipping changed the pixel rectangle.
		return !pixelRect.equals(pixelInputRect);
	}
}
