package com.garteren.vectormaps;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Servlet serving styles.json, tiles, fonts and symbols.
 * 
 * Styles, tiles and symbols are read from a base directory containing map resources.
 * The map directory is searched in several places:
 * <ol>
 * <li>Relative to the servlet's root path
 * <li>Relative to the directory referenced by the system property <tt>catalina.home</tt> (i.e. Tomcat's global home directory)
 * <li>As given by the configured <tt>map-path</tt> itself
 * </ol>
 *
 */
public class VectorMapsServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Groups: 2 is the optional ts_ id, 4 the optional tile size, 5 zoom, 6 x, 7 y (x and y may be
	 * negative), 8 the optional .png suffix. Whether the response is PNG or JSON depends only on
	 * group 8.
	 */
	private static Pattern mTilePathPattern = Pattern.compile(".*/tile/(ts_([0-9a-z]+)/)?((\\d+)/)?(\\d+)/(-?\\d+)/(-?\\d+)(\\.png)?");
	private static Pattern mFontPattern = Pattern.compile(".*/fonts/([^/]+)");
	private static Pattern mSymbolsPattern = Pattern.compile(".*/symbols/([^/]+)");
	
	
	protected boolean mDoPerformanceMeasuring;
	
	/**
	 * The tile store to read tiles, themes, etc. from.
	 */
	protected MultiplexingTileStore mTileStore;
	
	/**
	 * The renderer for PNG tiles.
	 */
	protected VectorTileRenderer mTileRenderer;
	
	/**
	 * Looks up getConfigString reflectively, so any provider class with this public signature
	 * works without sharing an interface. Any lookup or invocation failure is rethrown unchecked.
	 */
	private String getConfigString(Object configProvider, String key, ServletContext context, ServletConfig cfg) {
		try {
			Method getConfigStringMethod = configProvider.getClass().getMethod("getConfigString", String.class, ServletContext.class, ServletConfig.class);
			return (String) getConfigStringMethod.invoke(configProvider, key, context, cfg);
		} catch (Exception e) {
			throw new IllegalStateException("Error while invoking getConfigString", e);
		}
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String configProviderClassName = config.getInitParameter("config-provider");
		if (configProviderClassName == null) configProviderClassName = "com.garteren.vectormaps.DefaultConfigProvider";
		Object configProvider;
		try {
			configProvider = Class.forName(configProviderClassName).newInstance();
		} catch (Exception e) {
			throw new ServletException("Cannot instantiate config provider", e);
		}
		ServletContext ctx = getServletContext();
		// Only the exact lower-case string "true" turns measuring on.
		mDoPerformanceMeasuring = "true".equals(getConfigString(configProvider, "performance-measuring", ctx, config));
		// Get the configuration parameters.
		String mapPath = getConfigString(configProvider, "map-path", ctx, config);
		// Without map-path the servlet starts with no tile store, so every later doGet fails when
		// it reads mTileStore.
		if (mapPath == null) return;
		String themePath = getConfigString(configProvider, "theme-path", ctx, config);
		String primarySource = getConfigString(configProvider, "primary-source", ctx, config);
		String ignorePrioritiesString = getConfigString(configProvider, "ignore-priorities", ctx, config);
		boolean ignorePriorities = false;
		if (ignorePrioritiesString != null)
			ignorePriorities = Boolean.valueOf(ignorePrioritiesString);
		String mapVersion = getConfigString(configProvider, "map-version", ctx, config);
		
		// Initialize the tile store.
		try {
			// themePath is resolved with the same candidate search as the map path. If either
			// directory is not found, detectMapDir throws and startup fails.
			mTileStore = new MultiplexingTileStore(detectMapDir(mapPath), themePath != null ? detectMapDir(themePath) : null, primarySource, ignorePriorities, mapVersion);
			mTileRenderer = new VectorTileRenderer();
		} catch (Exception exc) {
			throw new ServletException("Intializing map failed", exc);
		}
	}
	
	/**
	 * Detect the map directory for the given path.
	 * <p>
	 * First, the path is resolved relative to the servlet's root path, then relative to <tt>catalina.home</tt>.
	 * <p>
	 * Finally, the given path itself (relative or absolute) is checked.
	 * @param path The path to search as relative to other paths.
	 * @return The first existing candidate directory.
	 * @throws ServletException If none of the candidates exists.
	 */
	protected File detectMapDir(String path) throws ServletException {
		// Candidate order sets precedence: the webapp root first, then catalina.home, then the
		// path as given. getRealPath returns null when the webapp is not unpacked, so that
		// candidate is skipped.
		ArrayList<File> mapDirCandidates = new ArrayList<>();
		String webappHomePath = getServletContext().getRealPath("/");
		if (webappHomePath != null) {
			mapDirCandidates.add(new File(new File(webappHomePath), path));
		}
		String catalinaPath = System.getProperty("catalina.home", null);
		if (catalinaPath != null) mapDirCandidates.add(new File(new File(catalinaPath), path));
		mapDirCandidates.add(new File(path));
		for (File mapDir : mapDirCandidates)
			if (mapDir.exists()) return mapDir;
		StringBuilder msg = new StringBuilder("Map directory not found in: ");
		boolean addComma = false;
		for (File mapDir : mapDirCandidates) {
			if (addComma) msg.append(", ");
			msg.append(mapDir .getAbsolutePath());
			addComma = true;
		}
		throw new ServletException(msg.toString());
	}

	
	/**
	 * Collects key_value path segments whose value is true or false (any case) as Boolean options.
	 * Segments with no underscore or more than one, or with other values, are skipped. Scanning
	 * stops at the first segment equal to delimiter, so only segments before the resource name
	 * count. For "/labels_false/tile/..." the result is {labels=false}.
	 */
	private HashMap<String, Object> getOptions(String resourcePath, String delimiter) {
		String[] optionsStrings = resourcePath.split("/");
		HashMap<String, Object> options = new HashMap<>();
		for (String option : optionsStrings) {
			if (delimiter != null && delimiter.equals(option)) break;
			if (option.isEmpty()) continue;
			String[] keyValue = option.split("_");
			if (keyValue.length == 2) {
				String key = keyValue[0];
				String value = keyValue[1];
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
					options.put(key, Boolean.valueOf(value));
			}
		}
		return options;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// Get the path info, as contained in the request.
		String pathInfo = (String) req.getAttribute("javax.servlet.include.path_info");
		if (pathInfo == null) pathInfo = (String) req.getAttribute("javax.servlet.forward.path_info");
		if (pathInfo == null) pathInfo = req.getPathInfo();
		String resourcePath = pathInfo != null ? pathInfo : "";
		// Drops a URL-encoded session id so it cannot break the suffix checks or the patterns
		// below.
		int pos = resourcePath.indexOf(";jsessionid");
		if (pos != -1) resourcePath = resourcePath.substring(0, pos);
		if (!resourcePath.startsWith("/")) resourcePath = "/" + resourcePath;

		resp.setHeader("Access-Control-Allow-Origin", "*");

		// Serve the requested resource.
		long reqLastModified = req.getDateHeader("If-Modified-Since");
		long storeLastModified = mTileStore.getLastModified();
		// Validation is all-or-nothing against the store's single timestamp. A date equal to the second
		// returns 304; any other value re-serves the resource, even an older or newer date.
		if (reqLastModified != -1 && reqLastModified / 1000 == storeLastModified / 1000) {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		} else {
			resp.setDateHeader("Expires", System.currentTimeMillis() + 3600000); // Expires in 1 hour.
			resp.setDateHeader("Last-Modified", storeLastModified);
			try {
				OutputStream os = resp.getOutputStream();
				Matcher matcher;
				if (resourcePath.endsWith("/styles.json")) {
					resp.setContentType("application/json;charset=utf-8");
					HashMap<String, Object> options = getOptions(resourcePath, "styles.json");
					mTileStore.writeStylesJson(os, options);
				} else if ((matcher = mTilePathPattern.matcher(resourcePath)).matches()) {
					String id = matcher.group(2);
					String tileSizeStr = matcher.group(4);
					// A default of 256 applies when the size segment is absent. Sizes above 1024
					// are rejected; the regex allows no negative size.
					int tileSize = tileSizeStr == null ? 256 : Integer.parseInt(tileSizeStr);
					int zoom = Integer.parseInt(matcher.group(5));
					int x = Integer.parseInt(matcher.group(6));
					int y = Integer.parseInt(matcher.group(7));
					boolean asPng = matcher.group(8) != null;
					if (tileSize > 1024) throw new ServletException("Tile size too big: " + tileSize);
					// Only segments before "tile" are read as options, which keeps tile
					// coordinates out of them.
					HashMap<String, Object> options = getOptions(resourcePath, "tile");
					if (asPng) {
						Profiler profiler = mDoPerformanceMeasuring ? new Profiler() : null;
						resp.setContentType("image/png");
						JSONObject tile = mTileStore.getTileJson(null, zoom, x, y, options);
						if (profiler != null) profiler.addPoint("Getting tile data, zoom " + zoom);
						int overZoom = 1;
						int offsetX = 0;
						int offsetY = 0;
						if (tile == null) {
							// Fall back to lower zoom levels and render a part of the parent tile.
							for (int zoomDelta = 1; tile == null && zoomDelta <= 5; zoomDelta++) {
								int overZoomLevel = zoom - zoomDelta; 
								overZoom = 1 << zoomDelta;
								offsetX = Math.floorMod(x, overZoom);
								offsetY = Math.floorMod(y, overZoom);
								tile = mTileStore.getTileJson(null, overZoomLevel, Math.floorDiv(x, overZoom), Math.floorDiv(y, overZoom), options);
								if (profiler != null) profiler.addPoint("Getting tile data, over-zoom " + overZoomLevel);
							}
						}
						mTileRenderer.writeTileAsPng(os, tile, getStylesJson(req, options), tileSize, getSymbolProvider(req, options),
								overZoom, offsetX, offsetY, profiler);
						if (profiler != null) {
							// Locking on the servlet instance keeps concurrent requests' profiler
							// reports from interleaving on stdout.
							synchronized(this) {
								System.out.println(profiler.getResult("Serving tile " + zoom + "/" + x + "/" + y));
							}
						}
					} else {
						resp.setContentType("application/json;charset=utf-8");
						mTileStore.writeTile(os, id, zoom, x, y, options);
					}
				} else if ((matcher = mFontPattern.matcher(resourcePath)).matches()) {
					resp.setContentType("application/javascript;charset=utf-8");
					String fontFileName = matcher.group(1);
					// The font name cannot contain '/', so the lookup stays inside this class's
					// fonts resource folder.
					InputStream stream = getClass().getResourceAsStream("fonts/" + fontFileName);
					if (stream == null) throw new ServletException("Font not found: " + fontFileName);
					try {
						IOUtils.copy(stream, os);
					} finally {
						IOUtils.closeQuietly(stream);
					}
				} else if ((matcher = mSymbolsPattern.matcher(resourcePath)).matches()) {
					resp.setContentType("image/png");
					String symbolName = matcher.group(1);
					mTileStore.writeSymbol(os, symbolName);
				} else {
					throw new ServletException("Illegal path: " + resourcePath);
				}
			} catch (Exception exc) {
				throw new ServletException("Internal Error", exc);
			}
		}
	}
	/**
	 * Overridable hooks for subclasses that need styles or symbols per request. The defaults
	 * ignore req.
	 */
	protected JSONObject getStylesJson(HttpServletRequest req, HashMap<String, Object> options) throws IOException {
		return mTileStore.getStylesJson(options);
	}

	protected SymbolProvider getSymbolProvider(HttpServletRequest req, HashMap<String, Object> options) {
		return mTileStore.getSymbolProvider(options);
	}
}
