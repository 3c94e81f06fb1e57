package com.garteren.webcomponent.map;

import org.apache.commons.httpclient.HttpClient;

/**
 * Implemented by data providers that receive a shared HTTP client.
 */
public interface RemoteHttpClient {
	/** Sets the HTTP client instance to be used by this data provider.
	 *
	 *  @param hc The HTTP client that shall be used by the caller of this
	 *    method
	 */
	public void setHttpClient(HttpClient hc);
}
