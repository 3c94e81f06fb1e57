package com.garteren.webcomponent.map;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class URLCheck {

	/**
	 * Accepts only a relative path with no leading '/', "//", "..", ':', backslash or whitespace;
	 * before any '?' it also rejects '%' and characters 127 and above.
	 */
	public static boolean urlSuffixOK(String uri) {
		if (uri == null) {
			return false;
		}
		// check if the URI is OK
		int uriLen = uri.length();
		char lastC = (char)32;
		int suffixPos = -1;

		for (int i=0; i<uriLen; i++) {
			char c = uri.charAt(i);

			if (i == 0 && c == '/') {
				// uri must not begin with '/'
				// this also prevents URIs like 'http://...'
				return false;
			}
			if (c <= 32) {
				// no whitespace in uri
				return false;
			}
			// Once a '?' has been seen, characters 127 and above and '%' are allowed in the query
			// part.
			if (c >= 127 && suffixPos == -1) {
				// no unicode in uri's prefix
				return false;
			}
			if (c == ':') {
				// no ':' in uri (prevents absolute uris)
				return false;
			}
			if (c == '\\') {
				// no backslash in uri
				return false;
			}
			if (c == '%' && suffixPos == -1) {
				// no "%" in URI's prefix
				// we may get %xy character codes really erronously
				// if we see a question mark in the uri.
				// But this way, binary characters can be avoided.
				return false;
			}
			if (c == '/' && lastC == '/') {
				// no occurence of "//" in uri
				return false;
			}
			if (c == '.' && lastC == '.') {
				// no occurence of ".." in uri
				return false;
			}
			lastC = c;

			if (c == '?') {
				// The query string starts here
				suffixPos = i;
			}
		}

		return true;
	}

	/**
	 * Splits a comma list, trims entries, drops empty ones and adds a trailing '/', e.g. "a, b/,"
	 * gives ["a/","b/"]; null gives an empty array.
	 */
	public static String[] getURLPrefixList(String urlPrefixes) {
		if (urlPrefixes == null) {
			return new String[0];
		}

		// convert urlPrefixes-String to an array
		String[] tmpList = urlPrefixes.split(",");

		int len = tmpList.length;
		ArrayList arrList = new ArrayList(len);
		int newListLen = 0;

		for (int i=0; i<len; i++) {
			String prefix = tmpList[i].trim();
			if (prefix.length() > 0) {
				if (!prefix.endsWith("/")) {
					prefix = prefix + "/";
				}
				arrList.add(prefix);
				newListLen ++;
			}
		}

		String[] retVal = new String[newListLen];
		retVal = (String[])arrList.toArray(retVal);

		return retVal;
	}

	/**
	 * Retrieves the context URL of this application.
	 *
	 *@return the context URL
	 */
	public static String getContextURL(HttpServletRequest req,
		  String protSpec, String hostSpec, int portSpec, String pathSpec) {

		StringBuffer target = new StringBuffer();

		String protocol = protSpec != null ? protSpec : req.getScheme();
		String host = hostSpec != null ? hostSpec : req.getServerName();
		int port = portSpec != -1 ? portSpec : req.getServerPort();

		target.append(protocol);
		target.append("://");
		target.append(host);

		if (  protocol.equals("http") && port != 80
		   || protocol.equals("https") && port != 443) {

			target.append(':');
			target.append(port);
		}

		String path = pathSpec != null ? pathSpec : req.getContextPath();
		target.append(path);

		return target.toString();
	}

	/**
	 * Returns the URL to fetch, or null if it is not allowed; the first prefix that matches
	 * decides, even when its suffix fails the check.
	 */
	public static String urlOK(String uri, String[] prefixList, HttpServletRequest req, String protSpec, String hostSpec, int portSpec, String pathSpec) {
		if (uri == null) {
			return null;
		}

		int len = prefixList.length;
		for (int i=0; i<len; i++) {
			// check if this is one of the explicitly allowed external sources specified in the config
			if (uri.startsWith(prefixList[i])) {
				// this is one oft the explicitly allowed external sources
				// (because it starts with a pattern specified in the config )
				String uriSuffix = uri.substring(prefixList[i].length());
				if (urlSuffixOK(uriSuffix)) {
					return uri;
				}
				return null;
			}
		}

		if (req == null) {
			// no request available to check against the context URL
			return null;
		}

		// The trailing '/' stops the context URL from matching a longer sibling path such as
		// "/app2" for "/app".
		String contextURL = getContextURL(
			req, protSpec, hostSpec, portSpec, pathSpec
		) + "/";

		// URIs within this application are redirected to localhost
		if (uri.startsWith(contextURL)) {
			// strip context prefix from URI
			String uriSuffix = uri.substring(contextURL.length());
			if (urlSuffixOK(uriSuffix)) {
				// create dynamic URL
				StringBuffer target = new StringBuffer();

				// Own-application URLs are rewritten to localhost on the local port, keeping the
				// request's scheme.
				target.append(req.getScheme());
				target.append("://localhost:");

				int localPort = req.getLocalPort();
				target.append(localPort);

				target.append(req.getContextPath());
				target.append('/');
				target.append(uriSuffix);

				return target.toString();
			}
		}

		// Not allowed because it does not match any possible prefix
		return null;
	}
}
