package com.garteren.webcomponent.map;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Returns the remote response body as text, as the layer string for the requested area.
 */
public class RemoteLayerStringProvider extends AbstractRemoteDataProvider implements LayerStringProvider {
	/**
	 * Returns data from an external source.
	 *
	 * @param zipCode see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param minX see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param maxX see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param minY see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param maxY see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param width see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param height see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @return Return a correctly encoded JSON String. In case of errors
	 *  return <code>null</code>.
	 */
	public String getData(String zipCode, long minX, long maxX, long minY, long maxY, int width, int height) {
		// The base class calls getDataFromResponse, which here returns a String, so this cast
		// matches that result; the method returns null on errors.
		return (String)getRemoteData(zipCode, minX, maxX, minY, maxY, width, height);
	}

	/**
	 * Body decoded as text using the response charset as HttpClient determines it.
	 */
	protected Object getDataFromResponse(HttpMethodBase request) throws Exception {
		return request.getResponseBodyAsString();
	}
}
