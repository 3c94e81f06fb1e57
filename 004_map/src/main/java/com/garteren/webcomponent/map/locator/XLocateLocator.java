/*
 * Turns a map coordinate from a servlet request into an address. It builds a SOAP findLocation
 * request, posts it to a locate server and reads the first result address from the reply. init
 * must run before the other methods: it reads the defaults that sendRequest and makeCallerContext
 * fall back on, and it creates the pooled HTTP client that sendRequest uses and destroy releases.
 * The URL, credentials, log patterns and legacy flag can each be overridden by a config key ending
 * in "." plus the backendServer request parameter. A license file under catalina.home is read on
 * each request; when it has a context, that context's name and key go into the caller context and
 * the URL is switched to HTTPS.
 */
package com.garteren.webcomponent.map.locator;

import com.garteren.liclib.IContextLicense;
import com.garteren.liclib.LicensingException;
import com.garteren.liclib.SimpleLicenseMgr;
import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.TimeoutHttpClient;
import com.garteren.webcomponent.map.XServerUtils;
import com.garteren.webcomponent.map.log.MapLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * An implementation which sends requests to PTV XLocate. Uses the context
 * key and name to request HTTPS from the XServer if they are set in the
 * license.ptv file
 */
public class XLocateLocator extends AbstractLocator {

    /**
     * Pooled client created in init and shared by every request; it stays null until init has run.
     */
    protected HttpClient mHttpClient = null;

    /**
     * Default server URL. It defaults to null, so sendRequest throws unless a backend-specific URL
     * is found or the fallback flag is set.
     */
    protected String mLocateServerURL = null;

    /**
     * When true, a missing backend-specific URL falls back to mLocateServerURL, and a missing
     * default URL falls back to the localhost constant; when false, either gap throws
     * IllegalStateException.
     */
    protected boolean mLocateServerURLFallback;

    /**
     * Log patterns are run through mLogger.fillLogPattern before going into the caller context; a
     * backend-specific key replaces the pattern for that request.
     */
    protected String mXLocateLog1Pattern;

    protected String mXLocateLog2Pattern;

    protected String mXLocateLog3Pattern;

    /**
     * An empty resolved username means no username or password headers are sent.
     */
    protected String mLocateServerUsername;

    protected String mLocateServerPassword;

    /**
     * Set in init when the default username contains "$", so sendRequest calls fillLogPattern on
     * it only in that case.
     */
    protected boolean mLocateServerUsernamePattern = false;

    /**
     * Passed through to XServerUtils.makeCallerContext; "xlocate.legacyCallerContext.<backend>"
     * overrides it per request.
     */
    protected boolean mLegacyCallerContextFormat = false;

    /**
     * Per-backend variants append "." and the backend name, e.g. "locateServer.username.b1".
     */
    private static final String CONFIG_LOCATE_SERVER_USERNAME =
            "locateServer.username";

    private static final String CONFIG_LOCATE_SERVER_PASSWORD =
            "locateServer.password";

    private static final String CONFIG_LEGACY_CONTEXT =
            "xlocate.legacyCallerContext";

    private static final String CONFIG_XLOCATE_LOG1 = "xlocate.log1";

    private static final String CONFIG_XLOCATE_LOG2 = "xlocate.log2";

    private static final String CONFIG_XLOCATE_LOG3 = "xlocate.log3";

    private static final String DEFAULT_LOCATE_SERVER_URL_XLOCATE = null;

    /**
     * Only reached when the fallback flag is true and neither a backend-specific nor a default URL
     * is configured.
     */
    private static final String FALLBACK_LOCATE_SERVER_URL_XLOCATE =
            "http://localhost:50010/xlocate/ws/XLocate";

    private static final boolean DEFAULT_LOCATE_SERVER_URL_FALLBACK = false;

    private static final String DEFAULT_LOCATE_SERVER_USERNAME = "";

    private static final String DEFAULT_LOCATE_SERVER_PASSWORD = "";

    /**
     * Applied both as the total limit and as the per-host limit, so by default at most 4 requests
     * reach the server at once.
     */
    private static final int DEFAULT_LOCATE_SERVER_MAX_CONNECTIONS = 4;

    /**
     * Both timeouts default to 0, which commons-httpclient treats as no timeout, so connecting and
     * waiting for a pooled connection are unbounded by default.
     */
    private static final int DEFAULT_LOCATE_SERVER_CONNECTION_TIMEOUT = 0;

    private static final int DEFAULT_LOCATE_SERVER_CONNECTION_MANAGER_TIMEOUT =
            0;

    private static final boolean DEFAULT_LEGACY_CONTEXT = false;

    private static final String DEFAULT_XLOCATE_LOG1 = "";

    private static final String DEFAULT_XLOCATE_LOG2 = "";

    private static final String DEFAULT_XLOCATE_LOG3 = "";

    /**
     * Produces the SOAP envelope as text. The coordinate is appended with
     * StringBuffer.append(double), so x=681000 is written as "681000.0".
     */
    protected String buildLocationToAddressRequest(HttpServletRequest request,
            double x, double y) throws Exception {
        // The same parameter that sendRequest receives; here it selects the backend-specific log
        // patterns and legacy flag.
        String backendServer = getRequestParameter(request, "backendServer");
        
        // These stay empty when the license cannot be read or has no context, and the caller
        // context is then built with empty values.
        String contextName = "";
        String contextKey = "";
        try {
            IContextLicense licMgr =
                    (IContextLicense) SimpleLicenseMgr.initialize(System.getProperty("catalina.home")
                            + "/license.ptv", true, false);
            
            if (licMgr.hasContext()) {
                contextName = licMgr.getContextName();
                contextKey  = licMgr.getContextKey();
            }
        } catch (LicensingException e) {
        }

        // The caller context is added as parameter 5, after the elements numbered 1 to 4 below.
        StringBuffer requestBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        requestBuffer.append("<soap:Envelope ");
        requestBuffer.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
        requestBuffer.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        requestBuffer.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        requestBuffer.append("<soap:Body>");
        requestBuffer.append("<findLocation xmlns=\"http://types.xlocate.xserver.garteren.com\">");
        requestBuffer.append("<Location_1>");
        requestBuffer.append("<coordinate xmlns=\"http://xlocate.xserver.garteren.com\">");
        requestBuffer.append("<point x=\"");
        requestBuffer.append(x);
        requestBuffer.append("\" y=\"");
        requestBuffer.append(y);
        requestBuffer.append("\" xmlns=\"http://common.xserver.garteren.com\" />");
        requestBuffer.append("</coordinate>");
        requestBuffer.append("</Location_1>");
        // The three option lists are sent as xsi:nil, so the coordinate is the only input given.
        requestBuffer.append("<ArrayOfSearchOptionBase_2 xsi:nil=\"true\" />");
        requestBuffer.append("<ArrayOfSortOption_3 xsi:nil=\"true\" />");
        requestBuffer.append("<ArrayOfResultField_4 xsi:nil=\"true\" />");
        makeCallerContext(requestBuffer, 5, null, "PTV_MERCATOR", null, backendServer, contextName, contextKey);
        requestBuffer.append("</findLocation>");
        requestBuffer.append("</soap:Body>");
        requestBuffer.append("</soap:Envelope>");

        return requestBuffer.toString();
    }

    /**
     * initializes the XLocateLocator
     * 
     * @param logger
     *            MapLogger used to log user messages
     */
    @Override
    public void init(CascadedConfig config, MapLogger logger) throws Exception {
        // Runs the base initialisation before any of the mConfig lookups below.
        super.init(config, logger);

        mLocateServerURL =
                mConfig.getString(CONFIG_LOCATE_SERVER_URL,
                        DEFAULT_LOCATE_SERVER_URL_XLOCATE);
        mLocateServerURLFallback =
                mConfig.getBoolean(CONFIG_LOCATE_SERVER_URL_FALLBACK,
                        DEFAULT_LOCATE_SERVER_URL_FALLBACK);

        // A multi-threaded manager lets concurrent servlet requests share pooled connections; once
        // all are busy, further requests wait for one to be released.
        MultiThreadedHttpConnectionManager connectionManager =
                new MultiThreadedHttpConnectionManager();
        int maxHttpConnections =
                mConfig.getInt(CONFIG_LOCATE_SERVER_MAX_CONNECTIONS,
                        DEFAULT_LOCATE_SERVER_MAX_CONNECTIONS);
        int httpConnectionTimeout =
                mConfig.getInt(CONFIG_LOCATE_SERVER_CONNECTION_TIMEOUT,
                        DEFAULT_LOCATE_SERVER_CONNECTION_TIMEOUT);
        int httpConnectionManagerTimeout =
                mConfig.getInt(
                        CONFIG_LOCATE_SERVER_CONNECTION_MANAGER_TIMEOUT,
                        DEFAULT_LOCATE_SERVER_CONNECTION_MANAGER_TIMEOUT);
        connectionManager.getParams().setMaxTotalConnections(
                maxHttpConnections);
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(
                maxHttpConnections);
        connectionManager.getParams().setConnectionTimeout(
                httpConnectionTimeout);
        mHttpClient = new TimeoutHttpClient(connectionManager, config);
        // This bounds how long a request waits for a free pooled connection, as opposed to the
        // socket connect timeout set on the manager.
        mHttpClient.getParams().setConnectionManagerTimeout(
                httpConnectionManagerTimeout);

        mLocateServerUsername =
                mConfig.getString(CONFIG_LOCATE_SERVER_USERNAME,
                        DEFAULT_LOCATE_SERVER_USERNAME);
        mLocateServerPassword =
                mConfig.getString(CONFIG_LOCATE_SERVER_PASSWORD,
                        DEFAULT_LOCATE_SERVER_PASSWORD);
        // Caching the "$" check avoids testing the string on every request.
        mLocateServerUsernamePattern = mLocateServerUsername.indexOf("$") > -1;

        mXLocateLog1Pattern =
                mConfig.getString(CONFIG_XLOCATE_LOG1, DEFAULT_XLOCATE_LOG1);
        mXLocateLog2Pattern =
                mConfig.getString(CONFIG_XLOCATE_LOG2, DEFAULT_XLOCATE_LOG2);
        mXLocateLog3Pattern =
                mConfig.getString(CONFIG_XLOCATE_LOG3, DEFAULT_XLOCATE_LOG3);
        mLegacyCallerContextFormat =
                mConfig.getBoolean(CONFIG_LEGACY_CONTEXT, DEFAULT_LEGACY_CONTEXT);
    }

    /**
     * closes all open connections to any backend service
     */
    @Override
    public void destroy() {
        // After this, mHttpClient is not usable, so no request may be served once destroy has run.
        destroyHttpClient(mHttpClient);
    }

    /**
     * Adds a caller context to a request sent to a locate server
     * 
     * @param output
     *            to this output stream
     * @param paramNum
     *            parameter number of context
     * @param profile
     *            profile for which (or null)
     * @param coordFormat
     *            with this coordinate format
     * @param geometry
     *            for this geometry (GML)
     * @param backendServer
     *            string specifying the backend server
     */
    protected void makeCallerContext(StringBuffer output, int paramNum,
            String profile, String coordFormat, String geometry,
            String backendServer, String contextName, String contextKey)
            throws ServletException {

        // Starts from the init default. getBooleanObject with a null default tells an absent
        // backend key apart from an explicit false.
        boolean legacyCallerContextFormat = mLegacyCallerContextFormat;
        String xLocateLog1Pattern = null;
        String xLocateLog2Pattern = null;
        String xLocateLog3Pattern = null;
        if (backendServer != null) {
            Boolean legacyCallerContextFormatObject =
                    mConfig.getBooleanObject(CONFIG_LEGACY_CONTEXT + "."
                            + backendServer, null);
            if (legacyCallerContextFormatObject != null) {
                legacyCallerContextFormat = legacyCallerContextFormatObject;
            }
            // An absent backend key yields null and falls back below. An empty string is kept, so
            // "xlocate.log1.b1=" suppresses the default pattern for backend b1.
            xLocateLog1Pattern =
                    mConfig.getString(CONFIG_XLOCATE_LOG1 + "."
                            + backendServer, null);
            xLocateLog2Pattern =
                    mConfig.getString(CONFIG_XLOCATE_LOG2 + "."
                            + backendServer, null);
            xLocateLog3Pattern =
                    mConfig.getString(CONFIG_XLOCATE_LOG3 + "."
                            + backendServer, null);
        }
        if (xLocateLog1Pattern == null) {
            xLocateLog1Pattern = mXLocateLog1Pattern;
        }
        if (xLocateLog2Pattern == null) {
            xLocateLog2Pattern = mXLocateLog2Pattern;
        }
        if (xLocateLog3Pattern == null) {
            xLocateLog3Pattern = mXLocateLog3Pattern;
        }

        // Patterns are filled at call time, so each request gets its own values; the delegate
        // appends the caller context to output.
        XServerUtils.makeCallerContext(output, paramNum, mLogger
                .fillLogPattern(xLocateLog1Pattern), mLogger
                .fillLogPattern(xLocateLog2Pattern), mLogger
                .fillLogPattern(xLocateLog3Pattern), profile, coordFormat,
                geometry, contextName, contextKey, legacyCallerContextFormat);
    }

    /**
     * sends HTTP POST request to the configured location.
     * 
     * @param request
     *            the content of the request to be sent
     * @return the HTTP response of the server
     */
    protected String sendRequest(String request, String backendServer)
            throws IOException {
        // Resolution order: backend-specific URL, then the default URL, then the localhost
        // constant. Example: backend "b1" has no URL and the fallback flag is false, so this
        // throws before the default is tried.
        String locateServerURL = null;

        if (backendServer != null) {
            locateServerURL =
                    mConfig.getString(CONFIG_LOCATE_SERVER_URL + "."
                            + backendServer, null);
            if (locateServerURL == null && !mLocateServerURLFallback) {
                throw new IllegalStateException(
                        "No locate server URL found for backend "
                                + backendServer
                                + " (and locateServerURLFallback is false)");
            }
        }
        if (locateServerURL == null) {
            locateServerURL = mLocateServerURL;
            if (locateServerURL == null) {
                if (mLocateServerURLFallback) {
                    locateServerURL =
                            FALLBACK_LOCATE_SERVER_URL_XLOCATE;
                } else {
                    throw new IllegalStateException(
                            "No locate server URL configured (and locateServerURLFallback is false)");
                }
            }
        }

        try {
            // HTTPS is always used if there is a context
            IContextLicense licMgr =
                    (IContextLicense) SimpleLicenseMgr.initialize(System.getProperty("catalina.home")
                            + "/license.ptv", true, false);
            if (licMgr.hasContext()) {
                System.err.println("XXXX Found a context key/name!");
                locateServerURL = locateServerURL.replaceFirst("http:", "https:");
                System.err.println("XXXX NEW LOCATESERVERURL: " + locateServerURL);
            }
        } catch (LicensingException e) {
        }
        
        
        // An empty SOAPAction header plus a text/xml UTF-8 content type is what this SOAP endpoint
        // is sent.
        PostMethod postMethod = new PostMethod(locateServerURL);
        postMethod.addRequestHeader("SOAPAction", "");
        postMethod.addRequestHeader("Content-type",
                "text/xml; charset=UTF-8");

        // A backend-specific username is filled only if it contains "$". An empty backend value is
        // kept, not replaced by the default, so it suppresses the credential headers for that
        // backend.
        String locateServerUser = null;
        if (backendServer != null) {
            locateServerUser =
                    mConfig.getString(
                            CONFIG_LOCATE_SERVER_USERNAME + "." + backendServer,
                            null);
            if (locateServerUser != null && locateServerUser.length() != 0 &&
                    locateServerUser.indexOf("$") != -1) {
                // Pattern contains $
                locateServerUser = mLogger.fillLogPattern(locateServerUser);
            }
        }

        if (locateServerUser == null) {
            if (mLocateServerUsernamePattern) {
                locateServerUser =
                        mLogger.fillLogPattern(mLocateServerUsername);
            } else {
                locateServerUser = mLocateServerUsername;
            }
        }

        // Credentials go as plain "username" and "password" headers. The password defaults to ""
        // when neither a backend nor a default password is configured.
        if (locateServerUser.length() != 0) {
            String locateServerPassword = null;

            if (backendServer != null) {
                locateServerPassword =
                        mConfig.getString(CONFIG_LOCATE_SERVER_PASSWORD + "."
                                + backendServer, null);
            }
            if (locateServerPassword == null) {
                locateServerPassword = mLocateServerPassword;
            }

            postMethod.addRequestHeader("username", locateServerUser);
            postMethod.addRequestHeader("password", locateServerPassword);
        }

        // The body is encoded as UTF-8, matching the XML declaration built in
        // buildLocationToAddressRequest.
        postMethod.setRequestEntity(new StringRequestEntity(request,
                "text/xml", "UTF-8"));

        try {
            // The status code is not checked, so the body of any response, including an error page
            // or SOAP fault, is returned and parsed by locationToAddress.
            mHttpClient.executeMethod(postMethod);

            InputStream responseStream = postMethod.getResponseBodyAsStream();
            // The 10240-byte buffer grows as needed. Decoding only after the whole body is read
            // keeps multi-byte UTF-8 characters from being split.
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(10240);
            pipe(responseStream, byteBuffer);
            responseStream.close();
            return byteBuffer.toString("UTF-8");
        } finally {
            // Returning the connection to the pool even on failure keeps the limited pool from
            // running dry after repeated errors.
            postMethod.releaseConnection();
        }
    }

    /**
     * Returns null when the response has no ResultAddress. Otherwise it maps each attribute of the
     * first one, except "type" and empty values, by name. Example: Confidence="0"
     * ReferenceId="BLT_1" gives {Confidence=0, ReferenceId=BLT_1}.
     */
    protected HashMap getAddressXLocate(Document document) {
        /*
         * <ResultAddress type="XLocate::Address::Address" Confidence="0"
         * ReferenceId="BLT_1" .../>
         */
        XPath xpath = document.createXPath("//xlocate:ResultAddress[1]");
        HashMap uris = new HashMap();
        // The "xlocate" prefix is bound only for this XPath, so matching depends on the namespace
        // URI, not on the prefix the response uses.
        uris.put("xlocate", "http://xlocate.xserver.garteren.com");
        xpath.setNamespaceURIs(uris);
        Element address = (Element) xpath.selectSingleNode(document);
        if (address == null) {
            return null;
        }

        HashMap retVal = new HashMap();
        Iterator it = address.attributeIterator();
        while (it.hasNext()) {
            Attribute attr = (Attribute) it.next();
            // getName returns the local name without a prefix, so prefixed attributes are stored
            // under their bare name.
            String name = attr.getName();
            if (!name.equals("type")) {
                String value = attr.getValue();
                if (value.length() > 0) {
                    retVal.put(attr.getName(), value);
                }
            }
        }
        return retVal;
    }

    /**
     * finds the address at the given location via the locate server
     * 
     * @param request
     *            request from client
     * @param x
     *            x coordinate
     * @param y
     *            y coordinate
     * @return attributes of the first result address, or null if none
     * @throws Exception
     */
    @Override
    public HashMap locationToAddress(HttpServletRequest request, double x,
            double y) throws Exception {

        // Building happens outside the try, so its exceptions propagate unwrapped. Everything
        // after it is wrapped in a ServletException.
        String requestString = buildLocationToAddressRequest(request, x, y);
        try {
            String responseString =
                    sendRequest(requestString, getRequestParameter(request,
                            "backendServer"));

            // Non-XML responses make parseText throw, which the outer catch wraps.
            Document document = DocumentHelper.parseText(responseString);
            HashMap address = null;
            try {
                address = getAddressXLocate(document);
            } catch (Exception e) {
                // The outer catch rewraps this too, so the final message reads "Request to locate
                // server failed: Error reading address from response: ...".
                throw new ServletException("Error reading address from response: "
                        + responseString);
            }
            // Null here means the server answered without any ResultAddress.
            return address;

        } catch (Exception e) {
            throw new ServletException(
                    "Request to locate server failed: " + e.getMessage(), e);
        }

    }

}
