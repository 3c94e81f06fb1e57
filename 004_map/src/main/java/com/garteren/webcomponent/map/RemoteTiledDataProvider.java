package com.garteren.webcomponent.map;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Returns the raw remote response body as tile bytes for the requested area.
 */
public class RemoteTiledDataProvider extends AbstractRemoteDataProvider implements TiledDataProvider {
	/**
	 * Returns tile data from an external source.
	 *
	 * @param provider see param documentation at 
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param minX see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param maxX see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param minY see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param maxY see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param width see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @param height see param documentation at
	 *  {@link TiledDataProvider#getData(String, long, long, long, long, int, int)}
	 * @return the tile data (i.e. the data of the HTTP response body) in an byte array.
	 *  In case of errors return <code>null</code>.
	 */
	public byte[] getData(String provider, long minX, long maxX, long minY, long maxY, int width, int height) {
		// The cast matches getDataFromResponse below, which returns byte[]; the method returns
		// null on errors.
		return (byte[])getRemoteData(provider, minX, maxX, minY, maxY, width, height);
	}

	protected Object getDataFromResponse(HttpMethodBase request) throws Exception {
		// Raw bytes, with no charset decoding, so binary tiles pass through unchanged.
		return request.getResponseBody();
	}
}
