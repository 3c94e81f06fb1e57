/*
 * Authenticates servlet requests by a token taken from the "tok" parameter or from a tile path.
 * The token must split on '$' into token, referrer host and AJAX host, which the subclass maps to
 * a user. Subclass setup runs once, on the first request, using the config that init stored.
 */
package com.garteren.webcomponent.map;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractAuthenticationFilter {

	// extracts the token from tile paths of the form .../tok_<token>/...
	private static Pattern mmTokPattern = Pattern.compile(".*/tok_([^/]*)/.*");

	public static final String RESTRICTED_USE = "restrictedUse";
	public static final String UNAUTHENTICATED_USER = "unknown-ajax";

	private FilterConfig mFilterConfig;
	
	private boolean mInitialized = false;

	protected abstract void lazyInit(FilterConfig filterConfig) throws ServletException;

	public final synchronized void init(FilterConfig filterConfig) {
		mFilterConfig = filterConfig;
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// The lock keeps lazyInit from running twice when the first requests arrive together. If
		// lazyInit throws, mInitialized stays false and the next request tries again.
		synchronized (this) {
			// check configuration
			if (!mInitialized) {
				lazyInit(mFilterConfig);
				mInitialized = true;
			}
		}

		String tok = req.getParameter("tok");
		if (tok == null) {
			// fall back to a token embedded in the tile path
			String pathInfo = ((HttpServletRequest) req).getPathInfo();
			if (pathInfo != null && pathInfo.indexOf("/tile/") != -1) {
				// This is the placeholder for a tile path with no tok_ segment. "$$$".split("\\$")
				// gives zero parts, so such a request is rejected rather than treated as having no
				// token.
				tok = "$$$";
				Matcher m = mmTokPattern.matcher(pathInfo);
				if (m.matches()) {
					tok = m.group(1);
				}
			}
		}

		// This is set before validation so downstream code finds a userid whatever the outcome.
		req.setAttribute("userid", UNAUTHENTICATED_USER);

		boolean valid = true;

		if (tok == null) {
			req.setAttribute(RESTRICTED_USE, Boolean.TRUE);
		} else {
			// split drops trailing empty strings, so "abc$h1$" gives two parts and fails the
			// check.
			String[] parts = tok.split("\\$");
			if (parts.length != 3) {
				// invalid token
				System.err.println("invalid token/site cookie");
				valid = false;
			} else {
				String user = findUserByTokenAndDomains(parts[0], parts[1], parts[2]);
				if ( user == null ){
					System.err.println("access denied for " + tok);
					valid = false;
				} else {
				 	req.setAttribute("userid", user);
				}
			}
		}
		
		// An invalid token skips the chain and writes nothing, so the request ends here.
		if (valid) {
			chain.doFilter(req, resp);
		}
	}

	protected abstract String findUserByTokenAndDomains(String token, String referrerHost, String ajaxHost);

	public abstract void destroy();
}
