package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.locator.Locator;
import com.garteren.webcomponent.map.log.MapLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.sf.qooxdoo.rpc.Environment;
import net.sf.qooxdoo.rpc.RemoteService;
import net.sf.qooxdoo.rpc.RemoteServiceException;

/**
 * RPC service for map clients; it must be called through MapRpcServlet, because getPOIsStateless
 * uses its thread-bound request.
 */
public class MapService implements RemoteService {
	private static final String LOCATORS_KEY = "_ptv_map_locators";
	private static final String CONFIG_LOCATOR = "locator";
	private static final String DEFAULT_LOCATOR = "com.garteren.webcomponent.map.locator.XLocateLocator";

	protected Environment _environment;
	protected CascadedConfig mConfig;
	protected MapLogger mLogger;
	protected String mCopyrightMessage;
	protected String mMapVersion;

	public MapService() {
	}

	/**
	 * Sets the webcomponent environment.
	 *
	 * Retrieves the config and the logger from the servlet context and
	 * stores the copyright message and the map version in local fields.
	 *
	 * @param env The webcomponent environment.
	 * @throws IllegalStateException If the RPC servlet is not a MapRpcServlet
	 *   or the config or logger is missing
	 */
	public void setWebcomponentEnvironment(Environment env) {
		_environment = env;

		// Make sure, that we can call request-specific methods, i.e. servlet
		// is (derived from) MapRpcServlet.
		if (!(env.getRpcServlet() instanceof MapRpcServlet)) {
			throw new IllegalStateException(
				  "MapService is not called from a subclass of MapRpcServlet."
				+ " Please make sure that com.garteren.webcomponent.map.MapRpcServlet"
				+ " is used in your web.xml (and not some other RPC servlet class)."
				+ " If you're already using a custom RPC servlet, make sure it inherits"
				+ " from MapRpcServlet."
			);
		}

		// Config and logger come from the servlet context; both must have been stored there before
		// the first call.
		ServletContext ctx = env.getRequest().getSession().getServletContext();
		mConfig = (CascadedConfig)ctx.getAttribute("_ptv_map_cascadedConfig");
		mLogger = (MapLogger)ctx.getAttribute("_ptv_map_logger");
		if (mConfig == null || mLogger == null) {
			throw new IllegalStateException("No CascadedConfig found. Please make sure the AjaxMapsServlet is marked as load-on-startup in your web.xml.");
		}

		mCopyrightMessage = mConfig.getString("copyright.message", null);
		mMapVersion = mConfig.getString("mapVersion", null);
	}

	/**
	 * Get the copyright notice for this map server.
	 * 
	 * @param edition Copyright edition (may be null)
	 * @return Copyright notice
	 */
	public String getCopyrightMessage(String edition) throws RemoteServiceException {
		String result = null;
		// An edition-specific message takes precedence; a null edition or a missing entry falls
		// back to the default, which may itself be null.
		if (edition != null) {
			result = mConfig.getString("copyright.message." + edition, null);
		}
		if (result == null) {
			// use default copyright
			result = mCopyrightMessage;
		}
		return result;
	}

	/**
	 * Returns points of interest for the specified ajax map image.
	 *
	 * Please note that this function must be thread-safe.
	 *
	 * @param mapId The number of the list of points of interest. This
	 *   parameter may be used if more than one list of points of interests
	 *   is required on one map page (e.g. one route from A to B and another
	 *   one from C to D on the same map, with different start and end icons).
	 * @return The list of points of interest. Return the empty array
	 *   if no points of interest are to be displayed.
	 * @throws RemoteServiceException in case of unexpected errors
	 */
	public POI[] getPOIs(String mapId) throws RemoteServiceException {
		return AjaxMapsServlet.getPOIs(this._environment.getRequest(), mapId);
	}

	/**
	 * Returns points of interest for the specified ajax map image.
	 *
	 * This method must be used instead of getPOIs(String) if the map
	 * is in "stateless mode" (i.e. if the <code>statelessMode</code>
	 * config parameter is <code>true</code>). The request parameters
	 * identifying the points of interest must be provided by the client
	 * in the <code>params</code> parameter. The method then issues an
	 * internal request, collects the points of interest and returns the list.
	 *
	 * Please note that this function must be thread-safe.
	 *
	 * @param params Request parameters to identify the points of interest
	 * @return The list of points of interest. Return the empty array
	 *   if no points of interest are to be displayed.
	 * @throws RemoteServiceException in case of unexpected errors
	 */
	public POI[] getPOIsStateless(String params) throws RemoteServiceException {
		try {
			if (!mConfig.getBoolean("statelessMode", AjaxMapsServlet.DEFAULT_STATELESS_MODE)) {
				throw new RemoteServiceException("Wrong mode for getPOIsStateless");
			}
		} catch (ServletException e) {
			throw new RemoteServiceException("Error while determining mode");
		}

		HttpServletRequest request = this._environment.getRequest();

		// Flags the request so the included MapServlet can tell it was reached from RPC.
		request.setAttribute("fromRPC", Boolean.TRUE);

		// create new params to replace the actual, possibly more than one, image parameters
		Properties newParams = new Properties();

		try {
			String[] paramArray = params.split("&");
			int len = paramArray.length;
			for (int i=0; i<len; i++) {
				String p= paramArray[i];
				int index = p.indexOf("=");
				// Pairs with no '=' or with an empty name are skipped; a repeated name keeps its
				// last value.
				if (index > 0) {
					String name = p.substring(0, index);
					String value = URLDecoder.decode(p.substring(index + 1), "UTF-8");
					// Client values for special and imageId are dropped; imageId is then always
					// set to "1".
					if (!"special".equals(name) && !"imageId".equals(name)) {
						newParams.put(name, value);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Unexpected missing UTF-8 encoding");
		}

		// always transmit the same imageId
		newParams.put("imageId", "1");

		// create queryStr with new "fake" imageId
		StringBuffer queryStr = new StringBuffer();
		// Property order is not fixed, so the order of pairs in queryStr can vary. Values appended
		// here are the decoded ones.
		Enumeration e = newParams.keys();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String value = (String)newParams.get(name);
			if (queryStr.length() > 0) {
				queryStr.append('&');
			}
			queryStr.append(name);
			queryStr.append('=');
			queryStr.append(value);
		}

		request.setAttribute("queryStr", queryStr.toString());
		request.setAttribute("params", newParams);

		// include MapServlet, which evaluates params and queryStr
		try {
			MapRpcServlet.servletInclude("/MapServlet");
		} catch (Exception ex) {
			throw new RemoteServiceException("Failed to make map request for ObjectInfos", ex);
		}

		// Now get the POIs without getting a map
		return AjaxMapsServlet.getPOIs(request, "1");
	}

	/**
	 * Returns the current map version.
	 * This is set in the mapVersion configuration parameter.
	 * If it's not set, this method returns null.
	 */
	public String getMapVersion() throws RemoteServiceException {
		return mMapVersion;
	}

	/**
	 * Registers a hint in the current session.
	 *
	 * @param type The type of hint.
	 * @param value The matching value
	 * @return The given type.
	 */
	public String registerHint(String type, String value) throws RemoteServiceException {
		AjaxMapsServlet.registerHint(_environment.getRequest().getSession(), type, value);
		return type;
	}

	/**
	 * Returns an address for the given location
	 *
	 * @param x The map's x coordinate
	 * @param y The map's y coordinate
	 * @return A hashmap with the address information.
	 */
	public HashMap locationToAddress(double x, double y) throws RemoteServiceException {
		HttpServletRequest req = this._environment.getRequest();
		ServletContext ctx = req.getSession().getServletContext();

		// Throws NullPointerException if the attribute was never set in the context.
		if (!((Boolean)ctx.getAttribute("_ptv_map_addressLookupEnabled")).booleanValue()) {
			throw new RemoteServiceException("Address lookup is disabled");
		}

		String mapId = AjaxMapsServlet.getRequestParameter(req, "backendServer");
		Locator locator;

		// Locators are created lazily and shared across the context; this class lock keeps two
		// threads from creating one for the same key.
		synchronized (MapService.class) {
			HashMap locators = (HashMap)ctx.getAttribute(LOCATORS_KEY);
			if (locators == null) {
				locators = new HashMap();
				ctx.setAttribute(LOCATORS_KEY, locators);
			}

			locator = (Locator)locators.get(mapId);
			if (locator == null) {
				String className = null;

				if (mapId != null) {
					// try with mapId
					className = mConfig.getString(CONFIG_LOCATOR + "." + mapId, null);
				}
				// With no locator configured for the backend, the shared entry under the null key
				// is used or created from the general setting or DEFAULT_LOCATOR.
				if (className == null) {
					// try general config or default
					mapId = null;
					locator = (Locator)locators.get(null);
					if (locator == null) {
						className = mConfig.getString(CONFIG_LOCATOR, DEFAULT_LOCATOR);
					}
				}
				if (locator == null) {
					try {
						locator = (Locator)Class.forName(className).newInstance();
						locator.init(mConfig, mLogger);
					} catch (Exception ex) {
						throw new RemoteServiceException("Cannot instantiate locator " + className, ex);
					}
					// Stored only after init succeeded, so a failed instantiation is tried again
					// on the next call.
					locators.put(mapId, locator);
				}
			}
		}

		try {
			return locator.locationToAddress(req, x, y);
		} catch (Exception ex) {
			throw new RemoteServiceException("Cannot determine address for location", ex);
		}
	}

	/**
	 * Calls destroy on every cached locator and removes the map from the context.
	 */
	static void destroy(ServletContext ctx) {
		synchronized (MapService.class) {
			HashMap locators = (HashMap)ctx.getAttribute(LOCATORS_KEY);
			if (locators != null) {
				Iterator it = locators.values().iterator();
				while (it.hasNext()) {
					Locator locator = (Locator)it.next();
					locator.destroy();
				}
			}
			ctx.removeAttribute(LOCATORS_KEY);
		}
	}
}
