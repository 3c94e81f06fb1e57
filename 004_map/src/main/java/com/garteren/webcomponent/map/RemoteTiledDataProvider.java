package com.garteren.webcomponent.map;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Returns the raw remote response body as tile bytes for the requested area.
 */
public class RemoteTiledDataProvider extends AbstractRemoteDataProvider implements TiledDataProvider {
	/**
	 * Returns tile data from an external source.
	 *
	 * @param category see param documentation at 
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param left see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param right see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param top see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param bottom see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param width see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param height see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @return the tile data (i.e. the data of the HTTP response body) in an byte array.
	 *  In case of errors return <code>null</code>.
	 */
	public byte[] getData(String category, long left, long right, long top, long bottom, int width, int height) {
		// The cast matches getDataFromResponse below, which returns byte[]; the method returns
		// null on errors.
		return (byte[])getRemoteData(category, left, right, top, bottom, width, height);
	}

	protected Object getDataFromResponse(HttpMethodBase request) throws Exception {
		// Raw bytes, with no charset decoding, so binary tiles pass through unchanged.
		return request.getResponseBody();
	}
}
