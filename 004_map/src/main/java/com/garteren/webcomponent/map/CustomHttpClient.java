/*
 * An HTTP client that checks the URL of every method it executes, then rewrites the method to the
 * URL the check returns. The rules come from the config once, at construction. The servlet request
 * used for local web-app URLs is kept per thread, so concurrent requests do not see each other's
 * request.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.URI;

/**
 * custom http client capable of Remote Access with a restricted set of allowed
 * URLs.
 */
public class CustomHttpClient extends TimeoutHttpClient {
	
	private boolean mUnchecked;
	private String[] mAllowedURLPrefixes;
	private boolean mAllowLocalURLs;
	private String mRemoteProtocol;
	private String mRemoteHost;
	private int mRemotePort;
	private String mRemotePath;
	
	
	/**
	 * Holds the request for the calling thread only. setCurrentRequest must run on the same thread
	 * before executeMethod, or local-URL checks receive null.
	 */
	private ThreadLocal mCurrentRequest = new ThreadLocal();
	
	/**
	 * create a CustomHttpClient
	 * 
	 * @throws ServletException
	 */
	public CustomHttpClient(HttpConnectionManager connectionManager, CascadedConfig config) throws ServletException {
		super(connectionManager, config, true);
		String allowedURLPrefixesString = config.getString("allowedRemoteURLPrefixes", null);
		mUnchecked = config.getBoolean("uncheckedRemoteAccess", false);
		mAllowedURLPrefixes = URLCheck.getURLPrefixList(allowedURLPrefixesString);
		mAllowLocalURLs = config.getBoolean("allowHttpAccessToLocalWebApp", true);
		mRemoteProtocol = config.getString("absoluteServerURL.protocol", null);
		mRemoteHost = config.getString("absoluteServerURL.host", null);
		mRemotePort = config.getInt("absoluteServerURL.port", -1);
		mRemotePath = config.getString("absoluteServerURL.path", null);
	}
	
	
	public void setCurrentRequest(HttpServletRequest request) {
		mCurrentRequest.set(request);
	}

	/**
	 * All execution paths that end in this overload are checked before any connection is made.
	 */
	public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException,
			HttpException {
		String url = method.getURI().toString();
		String actualURL = null;
		if (mUnchecked) {
			actualURL = url;
		} else {
			// The current request is passed only when local web-app URLs are allowed.
			actualURL = URLCheck.urlOK(url, mAllowedURLPrefixes, mAllowLocalURLs ? (HttpServletRequest) mCurrentRequest.get() : null, mRemoteProtocol, mRemoteHost, mRemotePort, mRemotePath);
		}
		if (actualURL == null) {
			throw new HttpException("Unsupported URL: " + url + " (Is allowedRemoteURLPrefixes configured correctly?)");
		}
		// The true flag marks the string as already escaped, so it is used as given.
		method.setURI(new URI(actualURL, true));
		return super.executeMethod(hostconfig, method, state);
	}
}
