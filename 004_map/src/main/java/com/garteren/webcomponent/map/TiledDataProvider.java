package com.garteren.webcomponent.map;

/**
 * Source of binary tile data for an area. Implementations may be called from several threads at
 * once.
 */
public interface TiledDataProvider {
	/**
	 * Returns tile data for the requested area as a byte array.
	 *
	 * Please note that this function must be thread-safe.
	 *
	 * @param category Identifies the data category (typically the name
	 *   of the raster, vector or table layer).
	 *   If you do not use any categories, just ignore this parameter.
	 * @param left The requested coordinate area (in the map's coordinate system)
	 * @param right see param doc of left
	 * @param top see param doc of left
	 * @param bottom see param doc of left
	 * @param width The width of the requested image in pixels
	 * @param height The height of the requested image in pixels
	 * @return The tile data in a byte array, or <code>null</code>
	 *   in case of errors.
	 */
	public byte[] getData(String category, long left, long right, long top, long bottom, int width, int height);
}
