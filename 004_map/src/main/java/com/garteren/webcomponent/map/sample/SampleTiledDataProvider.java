package com.garteren.webcomponent.map.sample;

import com.garteren.webcomponent.map.TiledDataProvider;

/**
 * Sample for an implemented tiled data provider (like OSM, WMS, ...)
 * Place here your implementation for the request.
 */
public class SampleTiledDataProvider implements TiledDataProvider {
	/**
	 * Query.
	 *
	 * @param id
	 *            The reference point layer name as requested in the JS API's
	 *            TiledDataLayer().setDataUrl
	 * @param left
	 *            The longitude of the western border.
	 * @param right
	 *            The longitude of the eastern border.
	 * @param top
	 *            The latitude of the northern border.
	 * @param bottom
	 *            The latitude of the southern border.
	 * @param bitmapWidth
	 *            The width of the requested tile in pixel.
	 * @param bitmapHeight
	 *            The height of the requested tile in pixel.
	 * @return A byte[] containing a photo (either jpg or png).
	 */
	@Override
	public byte[] getData(String id, long left, long right, long top, long bottom, int bitmapWidth, int bitmapHeight) {
		// No tile bytes are produced for any id or bounds here; this always returns null.
		return null;
	}

}
