package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.common.WebcomponentServlet;
import com.garteren.webcomponent.map.authentication.Authenticator;
import com.garteren.webcomponent.map.log.JavaLoggingMapLogger;
import com.garteren.webcomponent.map.log.MapLogger;
import com.garteren.webcomponent.map.printing.PrintService;
import com.garteren.webcomponent.map.renderer.MapRenderer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Main servlet for the ajax web map component.
 */
public class AjaxMapsServlet extends HttpServlet {

    /**
     * Serial version number
     */
    static final long serialVersionUID = 4711L;

    /**
     * Access prefix for raw SMO data
     */
    protected static final String SMO_PREFIX = "smo.raw.";

    /**
     * Access prefix for Base64-encoded SMO data
     */
    protected static final String SMO_ENCODED_PREFIX = "smo.encoded.";

    /**
     * Access prefix for map hints
     */
    protected static final String HINT_PREFIX = "hint.";

    /**
     * The MapLogger.
     */
    protected MapLogger mLogger = null;

    /**
     * HTTP Client for custom providers and the print service
     */
    private HttpClient mCustomHttpClient;

    /**
     * Timeout HTTP Client for Google basemaps
     */
    private HttpClient mGoogleHttpClient;

    /**
     * The config object.
     */
    protected CascadedConfig mConfig;

    /**
     * Maximum size of posted SMO data
     */
    protected int mMaxPostedSMOSize;

    /**
     * Config flag to activate stateless mode
     */
    public static final String CONFIG_STATELESS_MODE = "statelessMode";

    /**
     * Config setting of maximum number of simultaneous http connections to custom providers
     */
    private static final String CONFIG_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS =
            "customProviderMaxHttpConnections";

    /**
     * Config setting for the connection timeout in milliseconds for custom provider requests
     */
    private static final String CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT =
            "customProviderHttpConnectionTimeout";

    /**
     * Config setting for the connection manager timeout in milliseconds for custom provider requests
     */
    private static final String CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT =
            "customProviderHttpConnectionManagerTimeout";

    /**
     * Config setting for the maximum size of posted SMO data
     */
    private static final String CONFIG_MAX_POSTED_SMO_SIZE =
            "maxPostedSMOSize";

    /**
     * Config setting for the map version
     */
    private static final String CONFIG_MAP_VERSION =
            "mapVersion";

    /**
     * Config setting for the static map server address
     */
    private static final String CONFIG_STATIC_SERVER =
            "staticAjaxMapServer";

    /**
     * Config settings for background map servers
     */
    private static final String CONFIG_BACKGROUND_SERVER_1 =
            "backgroundAjaxMapServer1";
    /**
     * Like backgroundAjaxMapServer1, each of these is read once in init and written into a
     * RequestBuilder.SERVERn JavaScript assignment; an unset setting becomes the unquoted literal
     * null there.
     */
    private static final String CONFIG_BACKGROUND_SERVER_2 =
            "backgroundAjaxMapServer2";
    private static final String CONFIG_BACKGROUND_SERVER_3 =
            "backgroundAjaxMapServer3";

    /**
     * Config setting for map renderer selection
     */
    private static final String CONFIG_MAP_RENDERER =
            "mapRenderer";

    /**
     * Config setting for authenticator selection
     */
    private static final String CONFIG_AUTHENTICATOR =
            "authenticator";

    /**
     * Config setting for address lookup active
     */
    private static final String CONFIG_ADDRESS_LOOKUP_ENABLED =
            "addressLookupEnabled";

    /**
     * Config setting for backend server automatic selection
     */
    private static final String CONFIG_BACKEND_AUTO_SELECT =
            "backendAutoSelect";

    /**
     * Default config file name pattern
     */
    private static final String DEFAULT_CONFIG_FILE_PATTERN =
            "conf/WEBAPPNAME.properties";

    /**
     * Default config file for this webapp, created at runtime on demand
     */
    public static String DEFAULT_CONFIG_FILE = null;

    /**
     * Default value for statelessMode config setting
     */
    public static boolean DEFAULT_STATELESS_MODE = false;

    /**
     * Default value for config setting customProviderMaxHttpConnections
     */
    private static final int DEFAULT_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS = 20;

    /**
     * Default value for config setting customProviderHttpConnectionTimeout
     */
    private static final int DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT = 1000;

    /**
     * Default value for config setting customProviderHttpConnectionManagerTimeout
     */
    private static final int DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT = 1000;

    /**
     * Default value for config setting maxPostedSMOSize (1MB)
     */
    private static final int DEFAULT_MAX_POSTED_SMO_SIZE = 1048576;

    /**
     * Default value for config setting mapRenderer
     */
    private static final String DEFAULT_MAP_RENDERER =
            "com.garteren.webcomponent.map.renderer.XMapRenderer";

    /**
     * Default value for config setting addressLookupEnabled
     */
    private static final boolean DEFAULT_ADDRESS_LOOKUP_ENABLED = false;

    /**
     * Number of POI images we remember in a session.
     */
    private static final int POI_INFO_COUNT = 10;

    /**
     * Loaded copyright images
     */
    private HashMap mCopyrightImages = new HashMap();

    /**
     * Copyright image content types
     */
    private HashMap mCopyrightTypes = new HashMap();

    /**
     * Computes the config path once per class loader and caches it in the public static
     * DEFAULT_CONFIG_FILE; being static synchronized, concurrent first calls compute it only once,
     * and every later call returns the cached value even when given a different context.
     */
    static private final synchronized String getDefaultConfigFileName(ServletContext servletContext) {
        if (DEFAULT_CONFIG_FILE != null) {
            return DEFAULT_CONFIG_FILE;
        }

        // getRealPath returns null when the container cannot map the webapp to a directory; in
        // that case, or without a context, the name falls back to ajaxmaps, giving
        // conf/ajaxmaps.properties.
        String path = "ajaxmaps";
        if (servletContext != null) {
            String realPath = servletContext.getRealPath("");
            if (realPath != null) {
                path = realPath.replace('\\', '/');
            }
        }
        // Backslashes are normalised first so the greedy regex strips everything up to the last
        // slash on either platform: C:\tomcat\webapps\maps becomes C:/tomcat/webapps/maps, then
        // maps, giving conf/maps.properties.
        String webappName = path.replaceAll("^.*/", "");

        System.err.println("looking for default config file of ajax maps webapp " + webappName);
        DEFAULT_CONFIG_FILE = DEFAULT_CONFIG_FILE_PATTERN.replaceAll("WEBAPPNAME", webappName);
        System.err.println("default config file is: " + DEFAULT_CONFIG_FILE);

        return DEFAULT_CONFIG_FILE;
    }
    
    private void loadCopyrightImage(String postfix) throws IOException {
        if (mCopyrightImages.containsKey(postfix)) {
            return;
        }

        String configProperty = "copyright.image";
        if (postfix != null) {
            configProperty += "." + postfix;
        }

        String copyrightImageFilename = mConfig.getString(configProperty, null);
        if ((copyrightImageFilename == null) && (postfix != null)) {
            loadCopyrightImage(null);
            return;
        }

        InputStream stream = null;
        try {
            if (copyrightImageFilename == null) {
                copyrightImageFilename = "copyright_navteq_and.png";
            }

            File copyrightFile = new File(copyrightImageFilename);
            // A bare file name that does not exist relative to the working directory is read from
            // the component's class-path resources under
            // imginternal/com/garteren/webcomponent/map/; a name with a directory part, or an
            // existing bare file, is opened from disk.
            if ((copyrightFile.getParent() == null) && !copyrightFile.exists()) {
                // No parent => Filename was given without path
                // And the file cannot be found in current dir
                // => Load internal
                stream = WebcomponentServlet.getComponentLoader().getResourceAsStream("imginternal/com/garteren/webcomponent/map/" + copyrightImageFilename);
            } else {
                // Could be loaded as file
                stream = new FileInputStream(copyrightFile);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pipe(stream, out);
            // The whole image is buffered in memory, so later requests write the cached byte array
            // without opening the file again.
            mCopyrightImages.put(postfix, out.toByteArray());

            // The content type is picked from the file suffix, case-sensitively: x.jpg and x.jpeg
            // give image/jpeg, x.gif gives image/gif, and anything else, including x.JPG, is sent
            // as image/png.
            String type = "image/png";
            if (copyrightImageFilename != null) {
                if (copyrightImageFilename.endsWith(".jpg") ||
                    copyrightImageFilename.endsWith(".jpeg")) {
                    type = "image/jpeg";
                } else if (copyrightImageFilename.endsWith(".gif")) {
                    type = "image/gif";
                }
            }
            mCopyrightTypes.put(postfix, type);
        } finally {
            // Any exception from close is swallowed so it cannot replace an exception already
            // thrown while reading.
            try {
                stream.close();
            } catch (Exception ignore) {}
        }
            
    }

    /**
     * Loads and initialises Servlet.
     */
    public void init() throws ServletException {
        // The config must be built first because every later step reads mConfig; mLogger already
        // exists from the constructor, so it can be passed here and published next to the config
        // as servlet context attributes.
        ServletContext servletContext = getServletContext();

        // Read webapp config
        mConfig = new CascadedConfig(servletContext, getDefaultConfigFileName(servletContext), mLogger);
        servletContext.setAttribute("_ptv_map_cascadedConfig",
                                    mConfig);
        servletContext.setAttribute("_ptv_map_logger",
                                    mLogger);

        // Load and configure log4j
        String log4jConfig = System.getProperty("catalina.base") + File.separator
                + "conf" + File.separator + "server-logging.properties";
        // log4j reads its settings from server-logging.properties in the conf directory below the
        // catalina.base system property.
        PropertyConfigurator.configure(log4jConfig);

        // Create custom provider HTTP client
        MultiThreadedHttpConnectionManager customProviderConnectionManager =
                new MultiThreadedHttpConnectionManager();
        // The custom provider pool allows customProviderMaxHttpConnections connections in total
        // and the same number per host, so with the default of 20 a single host may take the whole
        // pool; the connect timeout and the wait for a free pooled connection are each 1000 ms by
        // default.
        int customProviderMaxHttpConnections =
                mConfig.getInt(
                    CONFIG_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS,
                    DEFAULT_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS);
        int customProviderHttpConnectionTimeout =
                mConfig.getInt(CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT,
                            DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT);
        int customProviderHttpConnectionManagerTimeout =
                mConfig.getInt(CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT,
                            DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT);
        customProviderConnectionManager.getParams().
            setMaxTotalConnections(customProviderMaxHttpConnections);
        customProviderConnectionManager.getParams().
            setDefaultMaxConnectionsPerHost(customProviderMaxHttpConnections);
        customProviderConnectionManager.getParams().
            setConnectionTimeout(customProviderHttpConnectionTimeout);
        // The connection-manager timeout set on the client limits how long a request waits for a
        // pooled connection once all of them are busy.
        mCustomHttpClient = new CustomHttpClient(customProviderConnectionManager, mConfig);
        mCustomHttpClient.getParams().
            setConnectionManagerTimeout(customProviderHttpConnectionManagerTimeout);

        // Create Google HTTP client
        MultiThreadedHttpConnectionManager googleConnectionManager =
                new MultiThreadedHttpConnectionManager();
        // The second pool reads the same three customProvider* settings, so it gets identical
        // limits but is separate: requests through mGoogleHttpClient cannot use up the connections
        // of mCustomHttpClient or the reverse.
        int googleMaxHttpConnections =
                mConfig.getInt(
                    CONFIG_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS,
                    DEFAULT_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS);
        int googleHttpConnectionTimeout =
                mConfig.getInt(CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT,
                            DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT);
        int googleHttpConnectionManagerTimeout =
                mConfig.getInt(CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT,
                            DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT);
        googleConnectionManager.getParams().
            setMaxTotalConnections(googleMaxHttpConnections);
        googleConnectionManager.getParams().
            setDefaultMaxConnectionsPerHost(googleMaxHttpConnections);
        googleConnectionManager.getParams().
            setConnectionTimeout(googleHttpConnectionTimeout);
        mGoogleHttpClient = new TimeoutHttpClient(googleConnectionManager, mConfig);
        mGoogleHttpClient.getParams().
            setConnectionManagerTimeout(googleHttpConnectionManagerTimeout);

        // Store HTTP Client as servlet context attribute for the print service
        servletContext.setAttribute("_ptv_map_printServiceHttpClient", mCustomHttpClient);

        // Maximum size of posted SMO data
        mMaxPostedSMOSize = mConfig.getInt(CONFIG_MAX_POSTED_SMO_SIZE, DEFAULT_MAX_POSTED_SMO_SIZE);

        // Backend server auto-selection
        buildBackendSelectionMap();

        // Handle log flags
        boolean performanceMeasuresEnabled =
            mConfig.getBoolean("performanceMeasuresEnabled",
                               false);
        // Whether performance measurements are logged is switched on the shared logger from
        // performanceMeasuresEnabled, false when unset.
        mLogger.setPerformanceMeasuresEnabled(performanceMeasuresEnabled);

        // Address lookup support
        boolean addressLookupEnabled = mConfig.getBoolean(CONFIG_ADDRESS_LOOKUP_ENABLED, DEFAULT_ADDRESS_LOOKUP_ENABLED);
        // The address lookup flag is published both as a context attribute for server code and,
        // below, as ADDRESS_LOOKUP_ENABLED in the script suffix sent to the browser.
        servletContext.setAttribute("_ptv_map_addressLookupEnabled", new Boolean(addressLookupEnabled));

        // Get version of the map API
        String mapApiVersion;
        // The API version is the last space-separated token of the first line of
        // script/map-version.txt, so a line of three words yields the third word; an IOException
        // while reading aborts init with a ServletException.
        InputStream s = WebcomponentServlet.getComponentLoader().getResourceAsStream("script/map-version.txt");
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(s));
            String generalVersion = r.readLine();
            s.close();
            String[] generalVersionParts = generalVersion.split(" ");
            mapApiVersion = generalVersionParts[generalVersionParts.length-1];
        } catch (IOException e) {
            throw new ServletException("Cannot read map API version", e);
        }

        // Suffix for Map.js
        String mapSuffix =
                "com.garteren.webcomponent.map.Map.SETTINGS_OK=true;" +
                "com.garteren.webcomponent.map.Map.MAP_VERSION=" +
                createJavaScriptString(mConfig.getString(CONFIG_MAP_VERSION, null)) +
                ";com.garteren.webcomponent.map.Map.STATIC_SERVER=" +
                createJavaScriptString(mConfig.getString(CONFIG_STATIC_SERVER, null)) +
                ";com.garteren.webcomponent.map.Map.ADDRESS_LOOKUP_ENABLED=" +
                String.valueOf(addressLookupEnabled) +
                ";com.garteren.webcomponent.map.Map.MAP_API_VERSION=" +
                createJavaScriptString(mapApiVersion) +
                ";com.garteren.webcomponent.map.Map.STATELESS_MODE=" +
                String.valueOf(mConfig.getBoolean(CONFIG_STATELESS_MODE,
                                                  DEFAULT_STATELESS_MODE)) +
                ";";

        // Suffix for RequestBuilder.js
        String requestBuilderSuffix =
                "com.garteren.webcomponent.map.RequestBuilder.SERVER1=" +
                createJavaScriptString(mConfig.getString(CONFIG_BACKGROUND_SERVER_1, null)) +
                ";com.garteren.webcomponent.map.RequestBuilder.SERVER2=" +
                createJavaScriptString(mConfig.getString(CONFIG_BACKGROUND_SERVER_2, null)) +
                ";com.garteren.webcomponent.map.RequestBuilder.SERVER3=" +
                createJavaScriptString(mConfig.getString(CONFIG_BACKGROUND_SERVER_3, null)) + ";";

        // Append the settings to the script resources
        WebcomponentServlet.setResourceSuffix("script/com/garteren/webcomponent/map/Map",
                                              mapSuffix);
        // The settings strings built above are appended to script resources through
        // WebcomponentServlet, so the browser receives them as plain assignments after the script
        // code. Single-module scripts get only their own part, while the bundles map, qooxdoo-map,
        // iPhone-map and map-standalone get both parts. For example an unset mapVersion yields
        // Map.MAP_VERSION=null; and a value ab yields Map.MAP_VERSION="ab";.
        WebcomponentServlet.setResourceSuffix("script/com/garteren/webcomponent/map/RequestBuilder",
                                              requestBuilderSuffix);
        WebcomponentServlet.setResourceSuffix("script/map",
                                              mapSuffix + requestBuilderSuffix);
        WebcomponentServlet.setResourceSuffix("script/qooxdoo-map",
                                              mapSuffix + requestBuilderSuffix);
        WebcomponentServlet.setResourceSuffix("script/iPhone-map",
                                              mapSuffix + requestBuilderSuffix);
        WebcomponentServlet.setResourceSuffix("script/map-standalone",
                                              mapSuffix + requestBuilderSuffix);

        // Instantiate map renderer
        String renderer = mConfig.getString(CONFIG_MAP_RENDERER,
                                            DEFAULT_MAP_RENDERER);
        // The renderer class needs a public no-argument constructor and must implement
        // MapRenderer; ServletException and RuntimeException, including a ClassCastException for a
        // wrong type, pass through unchanged, while checked reflection failures such as
        // ClassNotFoundException are wrapped, so every failure here stops the servlet from
        // starting.
        try {
            mDefaultMapRenderer =
                (MapRenderer) Class.forName(renderer).newInstance();
            mDefaultMapRenderer.init(mConfig, mLogger);
        } catch (ServletException se) {
            throw se;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new ServletException("Cannot instantiate default map renderer",
                                       e);
        }

        // Instantiate authenticator
        String authenticator = mConfig.getString(CONFIG_AUTHENTICATOR, null);
        // An authenticator is created only when the authenticator setting names a class; it is
        // then kept in mAuthenticator, exposed as a context attribute and put on each GET request
        // by doGet. Unlike the renderer block, a ServletException from its init is wrapped rather
        // than rethrown as it is.
        if (authenticator != null) {
            try {
                mAuthenticator =
                    (Authenticator) Class.forName(authenticator).newInstance();
                mAuthenticator.init(mConfig, mLogger);
                servletContext.setAttribute("_ptv_map_authenticator", mAuthenticator);
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new ServletException("Cannot instantiate authenticator",
                                           e);
            }
        }

    }

    /**
     * Clean up some external resources
     */
    public static void destroyHttpClient(HttpClient httpClient) {
        // Only a MultiThreadedHttpConnectionManager is shut down, which closes its pooled
        // connections; any other manager is left as it is, and a null client fails on the first
        // call.
        HttpConnectionManager manager = httpClient.getHttpConnectionManager();
        if (manager instanceof MultiThreadedHttpConnectionManager) {
            ((MultiThreadedHttpConnectionManager) manager).shutdown();
        }
    }

    /**
     * Cleans up Servlet (persistent states, threads, etc.).
     */
    public void destroy() {
        // Releases the MapService state of this context first, then every cached backend renderer,
        // then the default renderer, and finally both HTTP client pools; the default renderer is
        // checked for null because it is assigned late in init.
        MapService.destroy(getServletContext());

        Iterator it = mMapRenderers.values().iterator();
        while (it.hasNext()) {
            ((MapRenderer) it.next()).destroy();
        }
        if (mDefaultMapRenderer != null) {
            mDefaultMapRenderer.destroy();
        }
        destroyHttpClient(mCustomHttpClient);
        destroyHttpClient(mGoogleHttpClient);
    }

    /**
     * Used by doGet to add parameters
     */
    private static void setParam(Properties params, String key, String value) {
        // First value wins: analyzeRequestParams adds query-string parameters before path-info
        // ones, so for ?zoom=3 with path /zoom_5 the parameter zoom stays 3.
        if (!params.containsKey(key)) {
            params.setProperty(key, value);
        }
    }

    /**
     * Converts request parameters to query string
     */
    private static String toQueryStr(boolean isPost, Properties params) {
        // A POST without any parameters is marked by the placeholder postedData, the same marker
        // doPost stores after an upload; otherwise the string is rebuilt from the Properties
        // rather than taken from the raw request.
        if (isPost && (params.size() < 1)) {
            return "postedData";
        }
        String queryStr = "";
        String separator = "";
        // Keys and values are joined unencoded in the Properties enumeration order, which follows
        // hashing, so {a=1, b=2} may give a=1&b=2 or b=2&a=1; callers should not depend on the
        // order.
        for (Enumeration e = params.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            queryStr += separator + key + "=" + params.getProperty(key);
            separator = "&";
        }
        return queryStr;
    }

    /**
     * Used by getRequestParameters/getRequestQueryString/getRequestParameter
     * to analyze request parameters
     */
    private static void analyzeRequestParams(HttpServletRequest request) {
        // The parsed Properties and query string are computed once per request and cached as the
        // request attributes params and queryStr; a params attribute already present, such as one
        // set by doPost, stops all parsing, so later calls see that value unchanged.
        if (request.getAttribute("params") == null) {
            Properties params = new Properties();
            String queryStr = request.getQueryString();
            boolean isPost = request.getMethod().equalsIgnoreCase("POST");

            // Standard parameters
            if (queryStr != null) {
                // Container-parsed parameters are taken only when the request has a query string;
                // for a form-encoded POST that also includes body fields, and getParameter keeps
                // only the first value of a repeated name.
                Enumeration names = request.getParameterNames();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    setParam(params, name, request.getParameter(name));
                }
            }

            // Extra parsing
            if (!isPost) {
                // Path info is parsed only for non-POST requests; two encodings are accepted,
                // chosen by whether the path starts with /X/.
                String pathInfo = request.getPathInfo();
                if (pathInfo != null) {
                    // Worked example: /X/zoom/Y/5/X/x/Y/100 loses its first three characters to
                    // zoom/Y/5/X/x/Y/100, then /X/ becomes & and /Y/ becomes =, giving
                    // zoom=5&x=100; because /X/ is replaced first, a value containing /X/ is split
                    // into a new key.
                    if (pathInfo.startsWith("/X/")) {
                        // Parse /X/key1/Y/value1/X/key2/Y/value2/.../X/keyN/Y/valueN...
                        queryStr = pathInfo.substring(3)
                                   .replaceAll("/X/", "&")
                                   .replaceAll("/Y/", "=");
                        // A part without = becomes a key with an empty value, so /X/flag yields
                        // flag with an empty string; empty parts from doubled separators are
                        // skipped, and a part with several = splits at the first one.
                        String[] parts = queryStr.split("&");
                        for (int i = 0; i < parts.length; i++) {
                            if (parts[i].length() > 0) {
                                int idx = parts[i].indexOf("=");
                                if (idx == -1) {
                                    if (!params.containsKey(parts[i])) {
                                        setParam(params, parts[i], "");
                                    }
                                } else {
                                    setParam(params,
                                             parts[i].substring(0, idx),
                                             parts[i].substring(idx + 1));
                                }
                            }
                        }
                    } else {
                        // A small state machine for /key1_value1/key2_value2: state 0 reads a key
                        // up to _, state 1 reads a value up to /. For /zoom_5/x_a_b it yields
                        // zoom=5 and x=a_b, since only the first underscore of a segment ends the
                        // key.
                        int state = 0;
                        int startIndex = 1;
                        int length = pathInfo.length();

                        // Parse /key1_value1/key2_value2/.../keyN_valueN/...
                        StringBuffer queryStrBuffer = new StringBuffer(length - 1);
                        String key = null;
                        for (int i = 1; i < length; i++) {
                            char c = pathInfo.charAt(i);
                            switch (state) {
                                case 0:
                                    // expect key
                                    if (c == '_') {
                                        // startIndex always points just past the last separator,
                                        // so substring(startIndex, i) is the text of the current
                                        // key or value.
                                        key = pathInfo.substring(startIndex, i);
                                        state = 1;
                                        startIndex = i + 1;
                                        if (queryStrBuffer.length() > 0) {
                                            queryStrBuffer.append('&');
                                        }
                                        queryStrBuffer.append(key);
                                        queryStrBuffer.append('=');
                                    } else if (c == '/') {
                                        // A slash while still reading a key means a segment
                                        // without _, such as /zoom/x_1, which is rejected.
                                        throw new IllegalArgumentException("Bad request");
                                    }
                                    break;
                                case 1:
                                    // expect value
                                    if (c == '/') {
                                        String value = pathInfo.substring(startIndex, i);
                                        setParam(params, key, value);
                                        state = 0;
                                        startIndex = i + 1;
                                        queryStrBuffer.append(value);
                                    }
                                    break;
                            }
                        }
                        // Parsing must end inside a value: a trailing slash (/zoom_5/), a final
                        // segment without _ (/zoom_5/x) or a bare / all leave state 0 and throw
                        // IllegalArgumentException; otherwise the last value runs to the end of
                        // the path.
                        if (state != 1) {
                            throw new IllegalArgumentException("Bad request");
                        }
                        String value = pathInfo.substring(startIndex, length);
                        setParam(params, key, value);
                        queryStrBuffer.append(value);
                        queryStr = queryStrBuffer.toString();
                    }
                }
            }

            // The stored query string is rebuilt from the merged params by toQueryStr, so it
            // reflects both sources in normalised key=value form.
            request.setAttribute("queryStr", toQueryStr(isPost, params));
            request.setAttribute("params", params);
        }
    }

    /**
     * Gets request parameters as Properties for both POST and GET
     */
    public static Properties getRequestParameters(HttpServletRequest request) {
        // All three getters share the cached parse, so repeated calls on one request cost a single
        // parse; each may throw IllegalArgumentException from malformed path info.
        analyzeRequestParams(request);
        return (Properties) request.getAttribute("params");
    }

    /**
     * Gets request parameter for both POST and GET.
     * May be used instead of getRequestParameters but performance is lower
     */
    public static String getRequestParameter(HttpServletRequest request, String name) {
        // Looks up one name in the cached Properties and returns null when it is absent; after the
        // first call the analysis is only an attribute check.
        analyzeRequestParams(request);
        return ((Properties) request.getAttribute("params")).getProperty(name);
    }

    /**
     * Gets request query string for both POST and GET.
     */
    public static String getRequestQueryString(HttpServletRequest request) {
        // For a parameterless POST, or after doPost has handled an upload, this is the placeholder
        // postedData.
        analyzeRequestParams(request);
        return (String) request.getAttribute("queryStr");
    }

    /**
     * Creates a JavaScript string from a Java string.
     */
    private String createJavaScriptString(String text) {
        // A null setting becomes the bare JavaScript literal null rather than a quoted string.
        if (text == null) {
            return "null";
        }
        int textLength = text.length();
        StringBuffer retVal = new StringBuffer(textLength + 2);

        // The result is always enclosed in double quotes; the initial capacity covers the text
        // plus the two quotes and grows as escapes are added.
        retVal.append('"');
        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);
            switch (c) { // characters which make extra work
                case '\\':
                    retVal.append("\\\\");
                    break;
                case '"':
                    retVal.append("\\\"");
                    break;
                case '\'':
                    retVal.append("\\'");
                    break;
                case '\n':
                    retVal.append("\\n");
                    break;
                case '\r':
                    retVal.append("\\r");
                    break;
                case '\t':
                    retVal.append("\\t");
                    break;
                default:
                    if ((c < 32) || (c > 126)) {
                        retVal.append("\\u");
                        // place some zeros in beforehand:
                        int charCode = c;
                        String hex = Integer.toHexString(charCode);
                        int hexLength = hex.length();
                        for (int j = 0; j < 4 - hexLength; j++) {
                            retVal.append('0');
                        }
                        retVal.append(hex.toUpperCase());
                    } else { // no special character, no special treatment
                        retVal.append(c);
                    }
            }
        }
        retVal.append('"');
        return retVal.toString();
    }

    /**
     * Sets Servlet headers to disable caching.
     *
     * @param response HTTP response
     */
    public static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Pragma", "no-store, no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /**
     * Sets Servlet headers for cache timeout.
     *
     * @param response HTTP response
     * @param timeToLive Cache timeout
     */
    public static void setCacheHeaders(HttpServletResponse response,
                                       long timeToLive) {
        // timeToLive is in milliseconds and added to the current time: 3600000 sets Expires one
        // hour ahead, with Last-Modified at the current time.
        response.setDateHeader("Expires", System.currentTimeMillis() + timeToLive);
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
    }

    /**
     * Returns 'If-Modified-Since' header field as time difference.
     * If no 'If-Modified-Since' header field exists, -1 is returned.
     *
     * @param request HTTP request
     */
    public static long getModifiedSinceDiff(HttpServletRequest request) {
        // getDateHeader returns -1 for a missing header, which is passed through; otherwise the
        // result is the milliseconds elapsed since the client's date, so a date ten seconds ago
        // yields about 10000. An unparsable header makes getDateHeader throw
        // IllegalArgumentException.
        long modifiedSince = request.getDateHeader("If-Modified-Since");
        if (modifiedSince == -1) {
            return -1;
        }
        return System.currentTimeMillis() - modifiedSince;
    }

    /**
     * Stores POI information for a given image ID.
     *
     * @param request The request from which the session is obtained
     * @param imageId The ID of the image
     * @param pois The array of POIs
     */
    public static void storePOIs(HttpServletRequest request, String imageId,
                                 POI[] pois) {
        // getSession creates a session when none exists, so storing POIs always leaves one behind.
        HttpSession session = request.getSession();
        // Locks on the class object, so one lock serialises POI access across all sessions; list
        // and map are created together, which lets the else branch assume the map exists whenever
        // the list does.
        synchronized (AjaxMapsServlet.class) {
            LinkedList imageIdList = (LinkedList) session.getAttribute("mapImageIdList");
            HashMap imageIdPoiMap;
            if (imageIdList == null) {
                imageIdList = new LinkedList();
                session.setAttribute("mapImageIdList", imageIdList);
                imageIdPoiMap = new HashMap();
                session.setAttribute("mapImageIdPoiMap", imageIdPoiMap);
            } else {
                imageIdPoiMap = (HashMap) session.getAttribute("mapImageIdPoiMap");
            }
            // The list holds image ids in insertion order for eviction: with ten ids stored,
            // adding an eleventh makes the size 11, so the oldest id leaves both list and map,
            // leaving ten. Storing the same id twice puts it in the list twice, and evicting the
            // older copy also drops its map entry.
            imageIdList.add(imageId);
            if (imageIdList.size() > POI_INFO_COUNT) {
                imageIdPoiMap.remove(imageIdList.get(0));
                imageIdList.remove(0);
            }
            imageIdPoiMap.put(imageId, pois);
        }
    }

    /**
     * Gets the POI information for a given image ID.
     *
     * @param request The request from which the session is obtained
     * @param imageId The ID of the image
     * @return The array of POIs (if not found, an empty array is returned)
     */
    public static POI[] getPOIs(HttpServletRequest request, String imageId) {
        HttpSession session = request.getSession();
        synchronized (AjaxMapsServlet.class) {
            HashMap imageIdPoiMap = (HashMap) session.getAttribute("mapImageIdPoiMap");
            if (imageIdPoiMap == null) {
                return new POI[0];
            }
            // The stored array itself is returned, so changing its elements changes the session
            // data; unknown ids and sessions without POIs get a new empty array instead of null,
            // and getSession above creates a session if needed.
            POI[] retVal = (POI[]) imageIdPoiMap.get(imageId);
            if (retVal == null) {
                return new POI[0];
            }
            return retVal;
        }
    }

    /**
     * Registers a SMO given as raw byte array.
     */
    public static void registerSmo(HttpSession session, String smoId,
                                   byte[] smoData) {
        // Raw and Base64 forms live under separate session keys built from the prefixes; storing
        // new raw data removes the cached encoded form so getRegisteredSmoBase64Encoded encodes
        // the new data instead of returning the old text.
        if (smoId == null) {
            throw new IllegalArgumentException("smoId is null");
        }
        session.setAttribute(SMO_PREFIX + smoId, smoData);
        session.removeAttribute(SMO_ENCODED_PREFIX + smoId);
    }

    /**
     * Removes a registered SMO.
     */
    public static void unregisterSmo(HttpSession session, String smoId) {
        // Both keys are removed so neither form stays behind; removing an id that was never
        // registered has no effect.
        session.removeAttribute(SMO_PREFIX + smoId);
        session.removeAttribute(SMO_ENCODED_PREFIX + smoId);
    }

    /**
     * Returns a registered SMO as raw byte array.
     */
    public static byte[] getRegisteredSmo(HttpSession session, String smoId) {
        return (byte[]) session.getAttribute(SMO_PREFIX + smoId);
    }

    /**
     * Returns a registered SMO as 7-Bit ASCII Base64-encoded string.
     */
    public static String getRegisteredSmoBase64Encoded(HttpSession session,
                                                       String smoId)
                                                       throws ServletException {
        // The encoded form is computed on first request and cached in the session, so later calls
        // return the cached string without encoding again; a missing raw entry yields null.
        String key = SMO_ENCODED_PREFIX + smoId;
        String encodedStr = (String) session.getAttribute(key);
        if (encodedStr != null) {
            return encodedStr;
        }

        byte[] smoData = getRegisteredSmo(session, smoId);
        if (smoData == null) {
            return null;
        }

        try {
            // Base64 output contains only ASCII characters, so turning the bytes into a string as
            // UTF-8 keeps them unchanged; the UnsupportedEncodingException branch would only apply
            // to a JVM without UTF-8.
            byte[] encodedSmoData = new Base64().encode(smoData);
            encodedStr = new String(encodedSmoData, "utf-8");
            session.setAttribute(key, encodedStr);
            return encodedStr;
        } catch (UnsupportedEncodingException exc) {
            throw new ServletException("Base64 encoding of SMO data ffailed", exc);
        }
    }

    /**
     * Registers a hint string
     */
    public static void registerHint(HttpSession session, String hintId,
                                    String hintData) {
        // Hints are plain strings stored under the hint. prefix; doGet treats a hint parameter
        // that matches a registered id as a reference to the stored string.
        if (hintId == null) {
            throw new IllegalArgumentException("hintId is null");
        }
        session.setAttribute(HINT_PREFIX + hintId, hintData);
    }

    /**
     * Removes a registered hint string
     */
    public static void unregisterHint(HttpSession session, String hintId) {
        session.removeAttribute(HINT_PREFIX + hintId);
    }

    /**
     * Returns a registered hint string
     */
    public static String getRegisteredHint(HttpSession session,
                                           String hintId) {
        return (String) session.getAttribute(HINT_PREFIX + hintId);
    }

    /**
     * Builds the backend server selection structures
     */
    private void buildBackendSelectionMap() {
        // Rebuilds the bounding-box map from backendAutoSelect, a semicolon-separated list of
        // entries name,left,top,right,bottom, where a name may carry a profileGroup@ prefix. For
        // car@srv1,100,500,400,200;srv2,0,900,900,0, srv1 gets the box {100,500,400,200} and
        // default profile group car, srv2 gets {0,900,900,0} and no group.
        mBackends2bboxes = new HashMap();
        String backendSelection = mConfig.getString(CONFIG_BACKEND_AUTO_SELECT, null);
        if (backendSelection != null) {
            String[] selectors = backendSelection.split(";");
            for (int i = 0; i < selectors.length; i++) {
                String[] parts = selectors[i].split(",");
                String name = parts[0];
                // Only the group before @ is trimmed; the backend name after it is used exactly as
                // written, and an empty group such as in @srv1 is not recorded.
                int idx = name.indexOf('@');
                if (idx > -1) {
                    String defaultPG = name.substring(0, idx).trim();
                    name = name.substring(idx + 1);
                    if (defaultPG.length() > 0) {
                        mAutoBackend2DefaultProfileGroups.put(name, defaultPG);
                    }
                }
                // An entry with fewer than five comma-separated fields, or a coordinate that is
                // not a plain number (spaces included), throws here and stops init; fields after
                // the fifth are ignored.
                long[] bbox = { Long.parseLong(parts[1]), Long.parseLong(parts[2]),
                                Long.parseLong(parts[3]), Long.parseLong(parts[4]) };
                mBackends2bboxes.put(name, bbox);
            }
        }
    }

    /**
     * Maps backend server names to bounding boxes for auto selection
     */
    HashMap mBackends2bboxes = new HashMap();

    /**
     * Maps backend server names to default profile groups for auto selection
     */
    HashMap mAutoBackend2DefaultProfileGroups = new HashMap();

    /**
     * Checks if automatic backend selection is activated and returns the correct
     * backend server for the given request.
     *
     * @param request Servlet request
     * @return Backend server name or null if auto selection is not activated or failed
     */
    public String chooseBackendForRequest(HttpServletRequest request) {
        // Returns null without parsing anything when no boxes are configured; otherwise the
        // request rectangle is compared with each box in HashMap order, which is unspecified, so
        // with overlapping boxes any matching backend may be chosen.
        String res = null;
        if (mBackends2bboxes.size() > 0) {
            Properties params = getRequestParameters(request);
            IntRectangle rc = ImageParameters.parseRectangle(request).toInt();
            for (Iterator iter = mBackends2bboxes.keySet().iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                long[] bbox = (long[]) mBackends2bboxes.get(name);
                // All four comparisons are strict and assume top above bottom: the box
                // {100,500,400,200} accepts a rectangle with left 150, top 450, right 300 and
                // bottom 250, but not one whose left edge is exactly 100.
                if ((rc.getLeft() > bbox[0]) && (rc.getTop() < bbox[1]) &&
                    (rc.getRight() < bbox[2]) && (rc.getBottom() > bbox[3])) {
                    // Fits
                    res = name;
                    break;
                }
            }
            // The choice is written into the cached Properties, so later getRequestParameter calls
            // and the renderer see backendServer as if the client had sent it; a default profile
            // group is added only when the request has none.
            if (res != null) {
                params.setProperty("backendServer", res);

                // Profile group handling
                if (params.getProperty("profileGroup") == null) {
                    if (mAutoBackend2DefaultProfileGroups.containsKey(res)) {
                        params.setProperty("profileGroup", (String) mAutoBackend2DefaultProfileGroups.get(res));
                    }
                }
            }
        }
        return res;
    }

    /**
     * The authenticator, default is null for no authenticator
     */
    protected Authenticator mAuthenticator = null;

    /**
     * The default map renderer
     */
    protected MapRenderer mDefaultMapRenderer;

    /**
     * Backend specific map renderers
     */
    protected HashMap mMapRenderers = new HashMap();

    /**
     * Processes GET requests.
     * Extracts URL parameters and calls the renderer to process the GET.
     *
     * @param request Servlet request
     * @param response Servlet response
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException {
        // The logger is given the current request before any parameter parsing or rendering runs.
        mLogger.setCurrentRequest(request);

        String special = getRequestParameter(request, "special");
        if (special != null) {
            String copyrightKey = null;
            boolean isCopyrightRequest = false;
            if (special.equals("copyright")) {
                // Default copyright image
                isCopyrightRequest = true;
            } else if (special.startsWith("copyright.")) {
                // Copyright image for specific application
                copyrightKey = special.substring(10);
                isCopyrightRequest = true;
            } else if (special.equals("printimg")) {
                // getSession(false) never creates a session here; the image comes from a
                // PrintService kept in an existing session under its class name, a slash and the
                // printId parameter, and is written without setting a content type.
                HttpSession session = request.getSession(false);
                if (session != null) {
                    String printId = getRequestParameter(request, "printId");
                    PrintService printService =
                        (PrintService) session.getAttribute(PrintService.class.getName() + "/" + printId);
                    if (printService != null) {
                        byte[] printImage = printService.getImage();
                        if (printImage != null) {
                            try {
                                response.getOutputStream().write(printImage);
                                return;
                            } catch (IOException exc) {
                                throw new ServletException("Sending print image failed", exc);
                            }
                        }
                    }
                }
                // Every path that did not return, whether for no session, no service or no image
                // yet, ends in this exception.
                throw new ServletException("No print image available");
            } else if (special.equals("fromflash")) {
                // Serves the bytes that an earlier fromflash POST stored in the session; like
                // printimg it fails when nothing is stored.
                HttpSession session = request.getSession(false);
                if (session != null) {
                    byte[] flashContent = (byte[]) session.getAttribute("_ptv_map_contentFromFlash");
                    if (flashContent != null) {
                        try {
                            response.getOutputStream().write(flashContent);
                            return;
                        } catch (IOException exc) {
                            throw new ServletException("Sending Flash content failed", exc);
                        }
                    }
                }
                throw new ServletException("No Flash content available");
            } else {
                throw new ServletException("Unknown special: " + special);
            }

            if (isCopyrightRequest) {
                byte[] copyrightImage;
                String copyrightType;
                synchronized (mCopyrightImages) {
                    try {
                        loadCopyrightImage(copyrightKey);
                    } catch (IOException e) {
                        throw new ServletException("Failed to load copyright image", e);
                    }
                    // HashMap accepts null as a key, which is how the default image is stored; a
                    // key that loadCopyrightImage did not store falls back to it.
                    if (!mCopyrightImages.containsKey(copyrightKey)) {
                        // No specific image configured => use default image
                        copyrightKey = null;
                    }
                    copyrightImage = (byte[]) mCopyrightImages.get(copyrightKey);
                    copyrightType = (String) mCopyrightTypes.get(copyrightKey);
                }

                response.setContentType(copyrightType);
                try {
                    response.getOutputStream().write(copyrightImage);
                } catch (IOException exc) {
                    throw new ServletException("Sending copyright image failed", exc);
                }
            }
            return;
        }

        // Decode hints
        boolean completeImage = false;
        // The hint parameter is either a registered hint id, whose stored string replaces it, or
        // the hint text itself; pipes separate hints, so complete|foo gives two hints and sets
        // completeImage. Both go to the renderer as request attributes, the array being null
        // without a hint, and looking up a registered hint creates a session if none exists.
        String[] hints = null;
        String hintStr = getRequestParameter(request, "hint");
        if (hintStr != null) {
            String registeredHintStr = getRegisteredHint(request.getSession(), hintStr);
            if (registeredHintStr != null) {
                hintStr = registeredHintStr;
            }
            hints = hintStr.split("\\|");
            for (int i = 0; i < hints.length; i++) {
                if (hints[i].equalsIgnoreCase("complete")) {
                    completeImage = true;
                    break;
                }
            }
        }
        request.setAttribute("hints", hints);
        request.setAttribute("completeImage", new Boolean(completeImage));

        // Put authenticator into request for later use
        if (mAuthenticator != null) {
            request.setAttribute("authenticator", mAuthenticator);
        }

        // Perform actual rendering
        MapRenderer mapRenderer = mDefaultMapRenderer;
        // An explicit backendServer parameter wins over auto selection; any exception from auto
        // selection is logged and rendering continues with the default renderer.
        String backendServer = getRequestParameter(request, "backendServer");
        if (backendServer == null) {
            try {
                backendServer = chooseBackendForRequest(request);
            } catch (Exception ex) {
                mLogger.error("error selecting backend server", ex);
            }
        }
        if (backendServer != null) {
            // Renderers are created on first use per backend name and cached under the
            // mMapRenderers lock, so each is initialised once even under concurrent requests;
            // while one initialises, requests for every backend wait.
            synchronized (mMapRenderers) {
                mapRenderer = (MapRenderer)mMapRenderers.get(backendServer);
                if (mapRenderer == null) {
                    String renderer = mConfig.getString(CONFIG_MAP_RENDERER + "." + backendServer,
                                                        null);
                    // Without a mapRenderer.<backend> setting the default renderer is used and
                    // nothing is cached, so the setting is looked up again on each request for
                    // that backend.
                    if (renderer == null) {
                        mapRenderer = mDefaultMapRenderer;
                    } else {
                        try {
                            mapRenderer = (MapRenderer)Class.forName(renderer).newInstance();
                            mapRenderer.init(mConfig, mLogger);
                        } catch (ServletException se) {
                            throw se;
                        } catch (RuntimeException re) {
                            throw re;
                        } catch (Exception e) {
                            throw new ServletException("Cannot instantiate map renderer " + renderer, e);
                        }
                        // Only a renderer whose init succeeded is cached; after a failure the next
                        // request for that backend tries again.
                        mMapRenderers.put(backendServer, mapRenderer);
                    }
                }
            }
        }
        // Exceptions follow the same rule as in init: ServletException and RuntimeException pass
        // through unchanged, anything else is wrapped.
        try {
            mapRenderer.renderMap(request, response);
        } catch (ServletException se) {
            throw se;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new ServletException("Map rendering failed", e);
        }
    }

    /**
     * Processes POST requests. Called by the server via the service method.
     *
     * @param request Servlet request
     * @param response Servlet response
     *
     * @exception ServletException if a servlet-specific error occurs
     * @exception IOException if an input or output error is detected when the servlet handles the request
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
                          throws ServletException, IOException {
        // A request carrying the fromRPC attribute is handled as a GET; since its method is still
        // POST, path info is not parsed for it.
        if (Boolean.TRUE.equals(request.getAttribute("fromRPC"))) {
            // Special handling for GET requests from RPC component
            doGet(request, response);
            return;
        }

        if ("fromflash".equals(request.getParameter("special"))) {
            // Store data from Flash control
            ServletInputStream inputStream = request.getInputStream();
            // The raw body is buffered in 10 KB reads and rejected once the buffer exceeds 1048576
            // bytes (DEFAULT_MAX_POSTED_SMO_SIZE); only a complete body is stored in the session,
            // creating one if needed and replacing earlier content, for a later special=fromflash
            // GET.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[10*1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
                if (outStream.size() > DEFAULT_MAX_POSTED_SMO_SIZE) {
                    throw new ServletException("Content too large");
                }
            }
            request.getSession().setAttribute("_ptv_map_contentFromFlash", outStream.toByteArray());
            return;
        }

        // mMaxPostedSMOSize is both the in-memory threshold and the limit on the whole request, so
        // items of an accepted upload stay in memory and item.get() reads no temporary file; a
        // larger request fails in parseRequest.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(mMaxPostedSMOSize);

        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(mMaxPostedSMOSize);

        Properties params = new Properties();
        try
        {
            List items = upload.parseRequest(request);
            Iterator it = items.iterator();
            ArrayList smos = new ArrayList();
            HashMap printImages = new HashMap();
            while (it.hasNext()) {
                FileItem item = (FileItem)it.next();

                // Form fields go into the new params, a repeated name keeping the last value; file
                // items are sorted by the case-sensitive suffix of their client file name, .smo
                // into the SMO list and image suffixes into a map keyed by file name, and items
                // without a file name are dropped.
                if (item.isFormField()) {
                    // A regular HTML field
                    params.put(item.getFieldName(), item.getString());
                } else {
                    String fileName = item.getName();
                    if (fileName != null) {
                        if (fileName.endsWith(".smo")) {
                            smos.add(item.get());
                        } else if (fileName.endsWith(".gif") ||
                                   fileName.endsWith(".png") ||
                                   fileName.endsWith(".jpg") ||
                                   fileName.endsWith(".jpeg")) {
                            printImages.put(fileName, item.get());
                        } else {
                            mLogger.warn("Ignored uploaded item: " + fileName);
                        }
                    }
                }
            }
            // Any uploaded image makes this a print preview submit: the images go to the session's
            // PrintService, uploaded SMOs are discarded and nothing is written to the response;
            // without a session or matching service the images are dropped silently.
            if (printImages.size() > 0) {
                // This is supposed to be a print preview submit
                // Get session for posted images
                HttpSession session = request.getSession(false);
                if (session == null) {
                    return;
                }
                // the print id comes as a form field of the upload or in the query string
                String printId = params.getProperty("printId", getRequestParameter(request, "printId"));
                PrintService printService =
                    (PrintService) session.getAttribute(PrintService.class.getName() + "/" + printId);
                if (printService != null) {
                    printService.setPostedImages(printImages);
                }
                return;
            }
            request.setAttribute("clientSMOs", smos);
        } catch (FileUploadException e) {
            // A request above mMaxPostedSMOSize also surfaces as a FileUploadException subclass
            // and ends as this ServletException.
            throw new ServletException("Error while parsing uploaded files");
        }

        // Reset parameters
        request.setAttribute("params", params);
        // Replacing the cached attributes makes doGet and the renderer see only the posted form
        // fields, with postedData as query string, because analyzeRequestParams stops parsing once
        // params is set; the SMO files reach the renderer as the clientSMOs attribute.
        request.setAttribute("queryStr", "postedData");

        // Call GET
        doGet(request, response);
    }

    /**
     * Simple utility for copying streams
     */
    public static void pipe (InputStream in, OutputStream out) throws IOException {
        // 10K buffer
        byte[] buffer = new byte[10*1024];
        int len;
        
        // Copies until read returns -1 and closes neither stream, leaving that to the caller, as
        // loadCopyrightImage does in its finally block.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Creates a default ajax maps servlet.
     */
    public AjaxMapsServlet() {
        // The logger is created here so it already exists when init passes it to CascadedConfig,
        // the renderers and the authenticator.
        mLogger = new JavaLoggingMapLogger();
    }

}
