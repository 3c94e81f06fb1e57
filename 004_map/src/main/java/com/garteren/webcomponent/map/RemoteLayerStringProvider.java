package com.garteren.webcomponent.map;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Returns the remote response body as text, as the layer string for the requested area.
 */
public class RemoteLayerStringProvider extends AbstractRemoteDataProvider implements LayerStringProvider {
	/**
	 * Returns data from an external source.
	 *
	 * @param category see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param left see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param right see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param top see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param bottom see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param width see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @param height see param documentation at
	 *  {@link LayerStringProvider#getData(String, long, long, long, long, int, int)}
	 * @return Return a correctly encoded JSON String. In case of errors
	 *  return <code>null</code>.
	 */
	public String getData(String category, long left, long right, long top, long bottom, int width, int height) {
		// The base class calls getDataFromResponse, which here returns a String, so this cast
		// matches that result; the method returns null on errors.
		return (String)getRemoteData(category, left, right, top, bottom, width, height);
	}

	/**
	 * Body decoded as text using the response charset as HttpClient determines it.
	 */
	protected Object getDataFromResponse(HttpMethodBase request) throws Exception {
		return request.getResponseBodyAsString();
	}
}
