package com.garteren.webcomponent.map.sample;

import com.garteren.webcomponent.map.CustomPOIData;
import com.garteren.webcomponent.map.CustomPOIProvider;

/**
 * Sample for a Custom POI Provider (returning just one POI :-).
 */
public class SamplePOIProvider implements CustomPOIProvider {
	/**
	 * Query
	 *
	 * @param id
	 *            The CustomPOI-ID as requested in the JS API's
	 *            CustomPOILayer().setDataUrl (i.e. a category)
	 * @param left
	 *            Westernmost longitude of the viewport
	 * @param right
	 *            Easternmost longitude of the viewport
	 * @param top
	 *            Northernmost latitude of the viewport
	 * @param bottom
	 *            Southernmost latitude of the viewport
	 * @param bitmapWidth
	 *            Width of the map in pixel
	 * @param bitmapHeight
	 *            Height of the map in pixel
	 * @return An array containing all POIs of the viewport. Must not be 'null'.
	 */
	@Override
	public CustomPOIData[] getData(String id, long left, long right, long top, long bottom, int bitmapWidth, int bitmapHeight) {
		// Always one POI at the viewport centre, so the result is never null or empty.
		CustomPOIData[] res = new CustomPOIData[1];
		res[0] = new CustomPOIData();
		// Integer midpoint: top 500 and bottom 100 give y = 300.
		res[0].x = (left + right) / 2;
		res[0].y = (top + bottom) / 2;
		res[0].bitmapName = "flagRed.bmp";
		res[0].descr = "SamplePOI-0#Sample POI#at &<> &amp; &<>" + res[0].x + "/" + res[0].y + "#symbol " + res[0].bitmapName;

		System.out.println("adding custom pois...");
		return res;
	}

}
