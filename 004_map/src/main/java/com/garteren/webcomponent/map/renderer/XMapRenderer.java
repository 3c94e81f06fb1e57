/*
 * Renders map images by turning a servlet request into a SOAP XML request for a remote map server,
 * posting it over pooled HTTP, and turning the reply into an image plus a list of points of
 * interest. init reads configuration once, builds two HTTP clients (one for the map server, one
 * lent to pluggable POI, tile and layer-string providers), and registers those providers in static
 * fields shared by every instance. renderMap parses the layer, POI-category and SMO parameters and
 * stores them as request attributes, and buildMapRequest reads those attributes back, so renderMap
 * has to set them before the request is built. sendRequest picks URL and credentials per backend
 * and retries server errors, and the reply is read with XPath for the base64 image and the layer
 * objects.
 */
package com.garteren.webcomponent.map.renderer;

import com.garteren.liclib.IContextLicense;
import com.garteren.liclib.LicensingException;
import com.garteren.liclib.SimpleLicenseMgr;
import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.common.WebcomponentServlet;
import com.garteren.webcomponent.map.CustomHttpClient;
import com.garteren.webcomponent.map.CustomPOIData;
import com.garteren.webcomponent.map.CustomPOIProvider;
import com.garteren.webcomponent.map.DoubleRectangle;
import com.garteren.webcomponent.map.ImageParameters;
import com.garteren.webcomponent.map.LayerStringProvider;
import com.garteren.webcomponent.map.LinePOI;
import com.garteren.webcomponent.map.MapImageBuilder;
import com.garteren.webcomponent.map.MapLogging;
import com.garteren.webcomponent.map.POI;
import com.garteren.webcomponent.map.RemoteHttpClient;
import com.garteren.webcomponent.map.TiledDataProvider;
import com.garteren.webcomponent.map.TimeoutHttpClient;
import com.garteren.webcomponent.map.XServerUtils;
import com.garteren.webcomponent.map.authentication.Authenticator;
import com.garteren.webcomponent.map.log.MapLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Config keys such as CONFIG_MAP_SERVER_URL and CONFIG_MAX_HTTP_CONNECTIONS, and helpers such as
 * getRequestParameter, pipe and setCacheHeaders, are not declared in this class. Instance fields
 * are written in init and then mostly only read while requests are served, while the custom
 * provider fields further down are static and so shared across every instance.
 */
public class XMapRenderer extends AbstractMapRenderer {
    
    /**
     * Shared zero-length array used when a comma-separated parameter is missing, so the loops over
     * layers, categories and SMO ids simply run zero times instead of meeting null.
     */
    public static final String[] EMPTY_STRING_ARR = new String[0]; 

	/**
	 * Map server client, built in init over a multi-threaded connection manager so concurrent
	 * requests share one pool; destroy releases it.
	 */
	protected HttpClient mHttpClient = null;
    /**
     * Second pool lent to custom providers that implement RemoteHttpClient; renderMap binds the
     * current servlet request to it only while buildMapRequest runs and clears it in a finally
     * block.
     */
    protected CustomHttpClient mCustomHttpClient = null;
    /**
     * Stays -1 unless init reads an idle time, which only happens when HTTP/1.1 is in use; a
     * positive value starts the idle connection watchdog.
     */
    protected long	    mIdleConnectionTimeout = -1L;
	/**
	 * When true, every post is sent as HTTP/1.0 and init skips the idle connection watchdog.
	 */
	protected boolean   mUseHttp10 = false;
	
    /**
     * Default map server URL, null unless configured; sendRequest falls back to it after any
     * backend-specific or foreground URL, and only then to the fixed fallback constant.
     */
    protected String        mMapServerURL = null;
    /**
     * URL used for requests whose visible layers include Town; a backend-specific key takes
     * precedence over it.
     */
    protected String        mForegroundMapServerURL = null;
    /**
     * Decides what happens when no URL can be found: false makes sendRequest throw
     * IllegalStateException, true lets it use FALLBACK_MAP_SERVER_URL_XMAP or the global URL.
     */
    protected boolean       mMapServerURLFallback;
	protected String 	    mMapImageFormat = null;
    /**
     * Bandwidth to simulate in bits per second; 0 disables the artificial delay in renderMap.
     */
    protected int           mSimulatedBitsPerSecond;
    /**
     * When true, satellite requests get a bundled JPEG instead of the image in the server reply.
     */
    protected boolean       mUseDummySatImage;
	
	/**
	 * Lazily filled cache of the bundled satellite image bytes, loaded on the first satellite
	 * request while mUseDummySatImage is set.
	 */
	byte[] satdummy	= null;
	
	/**
	 * Pool of the three base layer names (Town, Street, Background) filled at the end of init;
	 * getRest uses it to derive the visible or hidden list when a request gives only one of them.
	 */
	protected Map 		    mXMapLayers = new HashMap();
	
	/**
	 * Log patterns passed through mLogger.fillLogPattern on every request and written into the
	 * caller context; makeCallerContext prefers keys suffixed with the backend name.
	 */
	protected String        mXMapLog1Pattern;
	protected String        mXMapLog2Pattern;
	protected String        mXMapLog3Pattern;

	/**
	 * Profile names that getProfile chooses from; each can be overridden per profile group by a
	 * key with "." plus the group appended.
	 */
	protected String        mXMapProfileForeground;
	protected String        mXMapProfileBackground;
	protected String        mXMapProfileOverview;
	protected String        mXMapProfileAerialview;
	protected String        mXMapProfileInfo;
	
	/**
	 * Global map server credentials, used by sendRequest only when no backend-specific username
	 * exists and the username is non-empty.
	 */
	protected String        mMapServerUsername;
	protected String        mMapServerPassword;
	/**
	 * True when the configured username contains '$', so sendRequest expands it with
	 * fillLogPattern on each request instead of sending it literally.
	 */
	protected boolean mMapServerUsernamePattern = false;
	
	/**
	 * Writes the final image to the response, holds the watermark settings and caches one
	 * transparent color per foreground profile.
	 */
	protected MapImageBuilder   mImageBuilder;
	/**
	 * Cache lifetime for background tiles in milliseconds, used both for cache headers and for
	 * answering If-Modified-Since with 304.
	 */
	protected long              mBackgroundExpiryMillis;
    /**
     * Global caller-context format flag; makeCallerContext lets a backend-specific boolean key
     * override it.
     */
    protected boolean           mLegacyCallerContextFormat = false;
    /**
     * Compact mode leaves every hidden Background entry out of foreground requests, including the
     * default one added for transparent images.
     */
    protected boolean           mUseCompactForegroundRequests;
    /**
     * Name of the raster layer drawn on top for satellite requests.
     */
    protected String            mXMapAerialLayerName;
    /**
     * JPEG quality sent as the "quality:" image parameter, and only for satellite requests.
     */
    protected int               mJPEGQuality;
    
    /**
     * Extra pixels around each tile, applied only to background tiles that are not satellite
     * images.
     */
    protected int                       mTileBorder = 0;
    /**
     * Clip rectangle handed to ImageParameters; init replaces it only when mapClipRect has exactly
     * four comma-separated values.
     */
    protected DoubleRectangle           mClipRect = DEFAULT_CLIP_RECT;
    /**
     * With PNG configured, this flag makes the map server render GIF while the image builder is
     * told to produce PNG.
     */
    protected boolean                   mPngWorkaround = false;
    
    /**
     * Category prefix that turns "xpoidb$name" into an SMOLayer named after the part behind the
     * '$'.
     */
    private static final String XMAP_DB_POI_LAYER_PREFIX = "xpoidb";
    /**
     * Category prefix that turns "roadeditor$project" into a RoadEditorLayer.
     */
    private static final String XMAP_ROAD_EDITOR_LAYER_PREFIX = "roadeditor";
    
    /**
     * Response header copied from the map server reply to the servlet response; it is lower-case
     * because sendRequest stores captured header names in lower case.
     */
    private static final String XSERVER_REQUEST_ID = "xserver-request-id";
	
	/**
	 * Escapes a value for use inside an XML attribute. Each '&' is checked from left to right: one
	 * that already starts "&amp;" is kept, any other becomes "&amp;", and then <, > and double
	 * quotes are replaced. Example: "a&b<c" becomes "a&amp;b&lt;c", while "x&amp;y" comes back
	 * unchanged instead of turning into "x&amp;amp;y".
	 */
	private static String encodeString(String s) {
	    String res = s;
	    
	    int idx = -1;
        int offs = 0;
        // The search restarts just after the ampersand handled last, so the "amp;" just inserted
        // is stepped over and the loop ends once no '&' lies further on.
        while ((idx = res.indexOf("&", offs)) > -1) {
            if (!res.substring(idx).startsWith("&amp;"))
                res = res.substring(0, idx) + "&amp;" + res.substring(idx + 1);
            offs = idx + 1;
        }
	    
	    // Runs after the ampersand pass so the '&' inside the new entities is not escaped a second
	    // time.
	    res = res.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	    
	    return res;
	}

	/**
	 * Turns a "bm:" hint into a CustomLayer named bitmap-hint. After splitting on ':', the first
	 * two fields are skipped and each later field is "name,x,y", giving one BasicBitmap. Example:
	 * "bm:1:pin.png,100,200:flag.png,5,6" yields two bitmaps, at (100,200) and (5,6). Any
	 * exception, such as a field with fewer than three parts or a rejected name, is printed to
	 * standard error and the method returns an empty string, so that hint adds nothing while the
	 * rest of the map request is still sent.
	 */
	private static String makeBitmapLayer (String hint) {
	    try {
	        String res = "<Layer xsi:type=\"CustomLayer\" name=\"bitmap-hint\" " +
	        "visible=\"true\" " +
	        "centerObjects=\"false\" " +
	        "drawPriority=\"25000\" " +
	        "objectInfos=\"NONE\" " +
	        "xmlns=\"http://xmap.xserver.garteren.com\">" +
	        "<wrappedBitmaps><Bitmaps><wrappedBitmaps>";
	    	// Coordinates are separated by commas, so the colon split yields one field per bitmap.
	    	String[] hintInfo = hint.split(":");
	    	for (int i = 2; i < hintInfo.length; i++) {
	    		// bm:xx:icon1.png,632810,617365
	    		String[] bmHint = hintInfo[i].split(",");
	    		// The name is checked before any XML is appended; the thrown exception is caught
	    		// below and drops the whole hint layer, not just this bitmap.
	    		String bitmapName = bmHint[0];
	    		// prevent injection of new directory names via bitmapName
	    		if (bitmapName.startsWith("/") || bitmapName.indexOf("..") > -1) 
	    		    throw new RuntimeException("Illegal bitmap name detected");
	    		
	    		// Name and both coordinates go through encodeString because they come straight
	    		// from the request hint.
	    		res += "<BasicBitmap xsi:type=\"Bitmap\" descr=\"\" name=\"" + encodeString(bitmapName) + "\"><position><point x=\""+ encodeString(bmHint[1]) + "\" y=\"" + encodeString(bmHint[2]) + "\" xmlns=\"http://common.xserver.garteren.com\" /></position></BasicBitmap>";
	    	}
	    	// Closes the bitmap list and adds nil placeholders for lines and texts, so the layer
	    	// contains only bitmaps.
	    	res += "</wrappedBitmaps>" +
	        "<options><referencePoint xsi:nil=\"true\" /><transparencyColor xsi:nil=\"true\" /></options>" +
	        "</Bitmaps></wrappedBitmaps><wrappedLines xsi:nil=\"true\" /><wrappedTexts xsi:nil=\"true\" /></Layer>";

		return res;
	    } catch (Exception e) {
	        // Returning an empty string lets buildMapRequest append the result unconditionally.
	        System.err.println("Exception: " + e);
	        return "";
	    }
	}

	/**
	 * Turns a "line:" hint into a CustomLayer named line-hints. Field 1 holds the color as
	 * red.green.blue and each later field holds one line as x,y pairs; every line shares that
	 * single color, with a width of -8. Example: "line:255.0.0:10,20,30,40" gives one LineString
	 * with points (10,20) and (30,40), red=255, green=0, blue=0. As in makeBitmapLayer, any
	 * exception is printed and an empty string is returned.
	 */
	private static String makeLineLayer (String hint) {
	    try {
	    	String[] hintInfo = hint.split(":");
	        String res = "<Layer xsi:type=\"CustomLayer\" name=\"line-hints\" " +
	        "visible=\"true\" " +
	        "centerObjects=\"false\" " +
	        "drawPriority=\"25000\" " +
	        "objectInfos=\"NONE\" " +
	        "xmlns=\"http://xmap.xserver.garteren.com\">" +
	        "<wrappedBitmaps xsi:nil=\"true\" />" +
	        "<wrappedLines><Lines><wrappedLines>";
	        // The dot is escaped because split takes a regular expression; index 0 is red, 1 green
	        // and 2 blue, as used in the color element below.
	        String[] rgb = hintInfo[1].split("\\.");
	    	for (int i = 2; i < hintInfo.length; i++) {
	    		// line:xxxxxxxx:xxxx,xxxx,xxxx,xxxx,
	    		res += "<LineString xmlns=\"http://common.xserver.garteren.com\"><lineString><wrappedPoints>";
	    		// A trailing comma, as in "10,20,30,40,", produces no empty last element because
	    		// split drops trailing empty strings.
	    		String[] lineHint = hintInfo[i].split("\\,");
	    	    int j = 0;
	    	    // Reads two values per step, x then y, so a line needs an even count of numbers.
	    	    while (j < lineHint.length) {
	    	        String x = lineHint[j++];
	    	        String y = lineHint[j++];
	    	    	res += "<PlainPoint x=\"" + encodeString(x) + "\" y=\"" + encodeString(y) + "\"/>";
	    	    }
	    	    res += "</wrappedPoints></lineString></LineString>";
	    	}
	    	res	+= "</wrappedLines>" +
	    	"<options showFlags=\"false\" transparent=\"true\"><arrows xsi:nil=\"true\" /><mainLine visible=\"true\" width=\"-8\">" +
	    	"<color blue=\"" + encodeString(rgb[2]) + "\" green=\"" + encodeString(rgb[1]) + "\" red=\"" + encodeString(rgb[0]) + "\" />" +
	    	"</mainLine>" +
	    	"<sideLine xsi:nil=\"true\" />" +
	    	"</options></Lines></wrappedLines>" +
	    	"<wrappedTexts xsi:nil=\"true\" />" +
	    	"</Layer>";
			
	    	return res;
	    } catch (Exception e) {
	        System.err.println("Exception: " + e);
	        return "";
	    }
	}
	
	/**
	 * Builds the complete SOAP envelope for a render call. Layer elements are collected first in
	 * requestBufferEnd, because the head needs the map section and the image format that are
	 * decided afterwards; the head is then prepended. Layer order is: static base layers, hidden
	 * layers, one entry per POI category, posted SMOs, the default hidden Background, hint layers,
	 * satellite layers, then session SMOs. It calls the custom providers and addSMOLayers, so it
	 * can take time and throws ServletException when an SMO id is not registered.
	 */
	protected String buildMapRequest(ImageParameters imgParams, HttpServletRequest request, String contextName, String contextKey) throws Exception {
		// These casts rely on renderMap having set the attributes; an absent Boolean would fail on
		// unboxing with a NullPointerException.
		boolean transparent = ((Boolean) request.getAttribute("transparent")).booleanValue();
		boolean townVisible = ((Boolean) request.getAttribute("townVisible")).booleanValue();
		String[] visibleLayers = (String[]) request.getAttribute("visibleLayers");
		String[] hiddenLayers = (String[]) request.getAttribute("hiddenLayers");
		String[] poiCategories = (String[]) request.getAttribute("poiCategories");
		String[] smoIds = (String[]) request.getAttribute("smoIds");
		// The satellite flag is read again from the request parameter rather than from an
		// attribute.
		boolean sat = "true".equalsIgnoreCase(getRequestParameter(request, "sat"));
		String profileGroup = getRequestParameter(request, "profileGroup");
		String backendServer = getRequestParameter(request, "backendServer");

		// Holds everything after the opening ArrayOfLayer_4 tag; the opening part is built last
		// and joined at the return.
		StringBuffer requestBufferEnd = new StringBuffer();
		
		// The completeImage attribute is optional; when absent it counts as false.
		Boolean completeImageObject = (Boolean)request.getAttribute("completeImage");
		boolean completeImage = (completeImageObject != null && completeImageObject.booleanValue());
		
		String[] hints = (String[])request.getAttribute("hints");
		
		String hideLabelsAndStreetsString = getRequestParameter(request, "hideLabelsAndStreets");
		boolean hideLabelsAndStreets = "true".equalsIgnoreCase(hideLabelsAndStreetsString);

		// A complete image asks for Background and Street as visible and skips both the visible
		// and hidden lists.
		if (completeImage) {
		    requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" name=\"Background\" visible=\"true\" detailLevel=\"0\" category=\"-1\"/>");
		    requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" name=\"Street\" visible=\"true\" detailLevel=\"0\" category=\"-1\"/>");
		}
		else {
		    // Names other than Street, Town and Background are sent as visible static layers;
		    // those three base layers are never listed as visible here, so how they appear comes
		    // from the hidden list, the transparent hints and the satellite block.
		    for (int i = 0; i < visibleLayers.length; i++) {
		        if (!"Street".equals(visibleLayers[i]) && !"Town".equals(visibleLayers[i]) && !"Background".equals(visibleLayers[i]) && (!hideLabelsAndStreets || !"Town".equals(visibleLayers[i])))
		            requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
		                    "name=\"" + encodeString(visibleLayers[i]) + "\" visible=\"true\" detailLevel=\"0\" category=\"-1\"/>");
		    }
		}
		
		// Records that the caller hid Background explicitly, which stops the default
		// hidden-Background entry added further down.
		boolean hasHiddenBackground = false;
		
		if (!completeImage) {
    		for (int i = 0; i < hiddenLayers.length; i++) {
    			// Street is never sent from the hidden list; Background is left out for satellite
    			// requests (the satellite block adds it as visible) and in compact mode, and Town
    			// is left out when labels and streets are hidden, because the transparent branch
    			// adds it later. Example: hidden "Background,Town" with all three flags false
    			// sends both with visible="false" and sets hasHiddenBackground.
    			if (!"Street".equals(hiddenLayers[i])) {
    			    if ("Background".equals(hiddenLayers[i]))
    			        hasHiddenBackground = true;
    			    if ((!sat || !"Background".equals(hiddenLayers[i])) && (!hideLabelsAndStreets || !"Town".equals(hiddenLayers[i]))
    			            && (!mUseCompactForegroundRequests || !"Background".equals(hiddenLayers[i])))
    			        requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
    					"name=\"" + encodeString(hiddenLayers[i]) + "\" visible=\"false\" detailLevel=\"0\" category=\"-1\"/>");
    			}
    		}
		}
		
		// Declared outside the loop because it is reused below to number the posted SMO layers.
		int i;
		for (i = 0; i < poiCategories.length; i++) {
			// The text before the first '$' picks the branch, tested in this order: custom POI
			// prefix, custom tile prefix, layer-string provider, xpoidb, roadeditor, otherwise a
			// static POI layer. Example: "xpoidb$shops" selects the SMO branch with layer name
			// "shops". While no prefix is configured, equals with a null prefix is false and that
			// branch is passed over.
			String poiCategoryName = poiCategories[i].split("\\$")[0];

			if (poiCategoryName.equals(mCustomPOIPrefix)) {
				if (mCustomPOIProvider != null) {
					try {
						// The provider receives the full category entry, the logical rectangle as
						// integers in the order left, right, top, bottom, and the pixel width and
						// height. Any exception is logged and only this category is skipped; the
						// remaining layers are still built.
						CustomPOIData[] data = mCustomPOIProvider.getData(poiCategories[i], imgParams.getLogicalRect().toInt().getLeft(),
								imgParams.getLogicalRect().toInt().getRight(), imgParams.getLogicalRect().toInt().getTop(), imgParams.getLogicalRect().toInt().getBottom(),
								imgParams.getPixelRect().getWidth(), imgParams.getPixelRect().getHeight());

						// Null or empty data adds no layer at all, not an empty one.
						if ((data != null) && (data.length > 0)) {
							requestBufferEnd.append("<Layer xsi:type=\"CustomLayer\" " +
									"name=\"Custom-POIs-" + encodeString(poiCategories[i]) + "\" visible=\"true\" " +
									"centerObjects=\"false\" " +
									"drawPriority=\"25000\" " +
									"objectInfos=\"REFERENCEPOINT\" " +
									"xmlns=\"http://xmap.xserver.garteren.com\">" +
									"<wrappedBitmaps><Bitmaps><wrappedBitmaps>");

							for (int j = 0; j < data.length; j++) {
							    // Null entries in the returned array are skipped.
							    if (data[j] != null)
							        requestBufferEnd.append("<BasicBitmap xsi:type=\"Bitmap\" descr=\"" + encodeString(data[j].descr) + "\" name=\"" + data[j].bitmapName + "\"><position><point x=\""+ data[j].x + "\" y=\"" + data[j].y + "\" xmlns=\"http://common.xserver.garteren.com\" /></position></BasicBitmap>");
							}

							requestBufferEnd.append("</wrappedBitmaps>" +
									"<options><referencePoint xsi:nil=\"true\" /><transparencyColor xsi:nil=\"true\" /></options>" +
									"</Bitmaps></wrappedBitmaps><wrappedLines xsi:nil=\"true\" /><wrappedTexts xsi:nil=\"true\" /></Layer>");
						}
					} catch (Exception e) {
						mLogger.error("error accessing custom POIs", e);
					}
				}
			} else if (poiCategoryName.equals(mCustomTilesPrefix)) {
				if (mCustomTilesProvider != null) {
					try {
						// Same arguments as the POI provider; the raw bytes are base64-encoded
						// into the smoData attribute of an SMOLayer.
						byte[] data = mCustomTilesProvider.getData(poiCategories[i], imgParams.getLogicalRect().toInt().getLeft(), imgParams.getLogicalRect().toInt().getRight(), imgParams.getLogicalRect().toInt().getTop(), imgParams.getLogicalRect().toInt().getBottom(), imgParams.getPixelRect().getWidth(), imgParams.getPixelRect().getHeight());

						if ((data != null) && (data.length > 0)) {
							String data64 = new String(new Base64().encode(data));

							requestBufferEnd.append("<Layer xsi:type=\"SMOLayer\" " +
									"name=\"Custom-Data-" + encodeString(poiCategories[i]) + "\" visible=\"true\" " +
									"centerObjects=\"false\" " +
									"drawPriority=\"25000\" " +
									"objectInfos=\"REFERENCEPOINT\" " +
									"xmlns=\"http://xmap.xserver.garteren.com\" " +
									"smoData=\"" + data64 + "\"/>");
						}
					} catch (Exception e) {
						mLogger.error("error accessing custom POIs", e);
					}
				}
			} else if (mCustomLayerXmlProviders.containsKey(poiCategoryName)) {
				// The string is appended as-is inside ArrayOfLayer_4, so it has to be complete
				// layer XML on its own; null or empty adds nothing.
				LayerStringProvider lsp = (LayerStringProvider) mCustomLayerXmlProviders.get(poiCategoryName);

				try {
					String data = lsp.getData(poiCategories[i], imgParams.getLogicalRect().toInt().getLeft(), imgParams.getLogicalRect().toInt().getRight(), imgParams.getLogicalRect().toInt().getTop(), imgParams.getLogicalRect().toInt().getBottom(), imgParams.getPixelRect().getWidth(), imgParams.getPixelRect().getHeight());

					if ((data != null) && (data.length() > 0)) {
						requestBufferEnd.append(data);
					}
				} catch (Exception e) {
					mLogger.error("error accessing custom POIs", e);
				}
			} else if (poiCategoryName.equals(XMAP_DB_POI_LAYER_PREFIX)) {
                // The part behind the '$' becomes the SMO layer name.
                String[] categoryNameParts = poiCategories[i].split("\\$");
                // an entry with nothing after its '$' makes no layer
                if (categoryNameParts.length < 2) continue;
			    
			    requestBufferEnd.append("<Layer xsi:type=\"SMOLayer\"\n" +
			            "name=\"" + encodeString(categoryNameParts[1]) + "\"\n" +
			            "visible=\"true\"\n" +
			            "configuration=\"\" objectInfos=\"REFERENCEPOINT\"\n" +
			            "xmlns=\"http://xmap.xserver.garteren.com\" />");
			} else if (poiCategoryName.equals(XMAP_ROAD_EDITOR_LAYER_PREFIX)) {
                // The part behind the '$' becomes the road editor layer name.
                String[] categoryNameParts = poiCategories[i].split("\\$");
                // an entry with nothing after its '$' makes no layer
                if (categoryNameParts.length < 2) continue;
			    
		        // layerName has form: roadeditor$projectName
			    requestBufferEnd.append("<Layer xsi:type=\"RoadEditorLayer\" " +
			            "name=\"" + encodeString(categoryNameParts[1]) + "\" " +
			            "visible=\"true\" " +
			            "objectInfos=\"NONE\" " +
			            "xmlns=\"http://xmap.xserver.garteren.com\" />");
			} else {
				// Example: "banks$12" gives a StaticPoiLayer named "banks" with category "12". An
				// entry with no '$' at all, such as "banks" or the "" that decodePOICategories
				// emits for an empty item, also splits into a single part and is skipped.
				String[] categoryNameParts = poiCategories[i].split("\\$");
				// an entry with nothing after its '$' makes no layer
				if (categoryNameParts.length < 2) continue;

				requestBufferEnd.append("<Layer xsi:type=\"StaticPoiLayer\" " +
						"name=\"" + encodeString(categoryNameParts[0]) + "\" " +
						"visible=\"true\" " +
						"category=\"" + encodeString(categoryNameParts[1]) + "\" " +
						"detailLevel=\"0\" " +
						"objectInfos=\"REFERENCEPOINT\"" +
						" xmlns=\"http://xmap.xserver.garteren.com\"" +
				"/>");
			}
		}

		// Optional list of raw byte arrays. The counter advances for every list position,
		// including null or empty ones that add no layer, so names follow the list index: with
		// [null, data] the only layer is Posted-SMO-1.
		ArrayList additionalSMOs = (ArrayList) request.getAttribute("clientSMOs");
		i = 0;
		if (additionalSMOs != null) {
			for (Iterator it = additionalSMOs.iterator(); it.hasNext(); ) {
				byte[] data = (byte[]) it.next();

				if ((data != null) && (data.length > 0)) {
					String data64 = new String(new Base64().encode(data));

					requestBufferEnd.append("<Layer xsi:type=\"SMOLayer\" " +
							"name=\"Posted-SMO-" + i + "\" visible=\"true\" " +
							"centerObjects=\"false\" " +
							"drawPriority=\"25000\" " +
							"objectInfos=\"REFERENCEPOINT\" " +
							"xmlns=\"http://xmap.xserver.garteren.com\" " +
							"smoData=\"" + data64 + "\"/>");
				}

				i++;
			}
		}
		
		// Transparent foreground requests hide Background by default, unless the caller already
		// hid it, the image is complete, or compact mode is on.
		if (transparent && !hasHiddenBackground && !completeImage && !mUseCompactForegroundRequests)
            requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
            "name=\"Background\" visible=\"false\" detailLevel=\"0\" category=\"-1\"/>");

		// Hints apply only to transparent images. In the first chain, showstreets wins over aerial
		// and aerial over hideLabelsAndStreets; hasHint matches by prefix.
		if(transparent) {
			if (hasHint(hints, "showstreets")) {
			    requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
			            "name=\"Street\" visible=\"true\" detailLevel=\"0\" category=\"-1\"/>");
			} else if (hasHint(hints, "aerial")) {
			    requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
                        "name=\"Street\" visible=\"false\" detailLevel=\"0\" category=\"-1\"/>");
			} else if (hideLabelsAndStreets) {
			    requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
                        "name=\"Town\" visible=\"false\" detailLevel=\"0\" category=\"-1\"/>");
                requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
                        "name=\"Street\" visible=\"false\" detailLevel=\"0\" category=\"-1\"/>");
			}
			
			// "bm:" and "line:" hints become custom layers; "complete" adds nothing here; anything
			// else is only logged.
			if (hints != null) {
				for (int h = 0; h < hints.length; h++) {
					if (hints[h].startsWith("bm:")) {
						requestBufferEnd.append(makeBitmapLayer(hints[h]));
					} else if (hints[h].startsWith("line:")) {
						requestBufferEnd.append(makeLineLayer(hints[h]));
					} else if (hints[h].equals("complete")) {
					    // nothing to do here
					} else {
					    mLogger.warn("unknown hint: " + hints[h]);
					}
				}
			}
		}

		// Satellite requests add Background as visible plus the aerial raster layer drawn on top
		// of it.
		if(sat) {
            requestBufferEnd.append("<Layer xsi:type=\"StaticLayer\" xmlns=\"http://xmap.xserver.garteren.com\" "+
		            "name=\"Background\" visible=\"true\" detailLevel=\"0\" category=\"-1\"/>");
		    requestBufferEnd.append("<Layer xsi:type=\"StaticRasterLayer\" xmlns=\"http://xmap.xserver.garteren.com\" " +
		            "name=\"" + mXMapAerialLayerName + "\" " +
		            "visible=\"true\" detailLevel=\"0\" category=\"-1\" drawPosition=\"ONTOP\"/>");
		}

		// Registered SMOs come after every other layer; an unknown id throws and aborts the whole
		// request.
		addSMOLayers(requestBufferEnd, request, smoIds);

		// Closes the layer array and sets parameter 5 to true, so the caller context written next
		// has to be parameter 6.
		requestBufferEnd.append("</ArrayOfLayer_4><boolean_5>true</boolean_5>");

		// Calls marked fromRPC get the info profile whatever the other flags say.
		boolean fromRPC = Boolean.TRUE.equals(request.getAttribute("fromRPC"));

		// The coordinate format string matches the one in DETERMINE_TRANSPARENT_COLOR_REQUEST, and
		// no geometry is passed.
		makeCallerContext(requestBufferEnd, 6, getProfile(transparent, townVisible, sat, fromRPC, profileGroup), "PTV_MERCATOR", null, backendServer, contextName, contextKey);

		// The closing tag has to match the opening element chosen in requestStart for the same
		// angle test.
		if(imgParams.getAngle() == 0) {
			requestBufferEnd.append("</renderMapBoundingBox>");
		} else {
			requestBufferEnd.append("</renderMapRot>");
		}

		requestBufferEnd.append("</soap:Body></soap:Envelope>");

		String mapSection;
		if(imgParams.getAngle() == 0) {
			// Without rotation, the map is given as a box by its left-top and right-bottom logical
			// corners.
			mapSection = "<BoundingBox_1>" +
			"<leftTop xmlns=\"http://common.xserver.garteren.com\">" +
			"<point x=\"" + imgParams.getLogicalRect().getLeft() +
			"\" y=\"" + imgParams.getLogicalRect().getTop() + "\"/>" +
			"</leftTop>" +
			"<rightBottom xmlns=\"http://common.xserver.garteren.com\">" +
			"<point x=\"" + imgParams.getLogicalRect().getRight() +
			"\" y=\"" + imgParams.getLogicalRect().getBottom() + "\"/>" +
			"</rightBottom>" +
			"</BoundingBox_1>";
		} else {
			// Example for the scale below: a logical width of 480954.3 over 1000 pixels gives
			// 480954.3 / 4.809543 = 100000, divided by 1000 = 100, times 100 = 10000.
			double sectionWidth = imgParams.getLogicalRect().getWidth();
			double sectionHeight = imgParams.getLogicalRect().getHeight();
			// xMap scale derived from the logical width per pixel
			int scale = (int) Math.round(sectionWidth / 4.809543 / imgParams.getPixelRect().getWidth() * 100);
			// The center is half the width from the left and half the height above the bottom; for
			// example bottom 1000 with height 400 gives y = 1200.
			long centerX = Math.round(sectionWidth / 2.0d + imgParams.getLogicalRect().getLeft());
			long centerY = Math.round(sectionHeight / 2.0d + imgParams.getLogicalRect().getBottom());
			mapSection = "<MapSectionRot_1 " +
			"scrollHorizontal=\"0\" scrollVertical=\"0\" " +
			"zoom=\"0\" scale=\"" + scale + "\" " +
			"angle=\"" + imgParams.getAngle() + "\">" +
			"<center xmlns=\"http://xmap.xserver.garteren.com\">" +
			"<point xmlns=\"http://common.xserver.garteren.com\" " +
			"x=\"" + centerX +"\" y=\"" + centerY + "\"/>" +
			"</center>" +
			"</MapSectionRot_1>";
		}

        // With PNG configured and the workaround on, the server is asked for GIF; renderMap passes
        // the matching forcePng flag to the image builder.
        boolean forceDefaultFormat = mMapImageFormat.compareToIgnoreCase("PNG") == 0 && mPngWorkaround; 
		
		// Satellite requests always ask for JPG with the configured quality; other requests use
		// GIF under the workaround or the configured format.
		String requestStart =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " + 
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
				"<soap:Body>" +
				(imgParams.getAngle() == 0 ? "<renderMapBoundingBox " : "<renderMapRot ") +
				"xmlns=\"http://types.xmap.xserver.garteren.com\">" +
				mapSection +
				"<MapParams_2 showScale=\"false\" useMiles=\"false\"/>" +
				"<ImageInfo_3 format=\"" + (sat ? "JPG" : (forceDefaultFormat ? "GIF" : mMapImageFormat)) + "\" " +
				"width=\"" + imgParams.getPixelRect().getWidth() + "\" " +
				"height=\"" + imgParams.getPixelRect().getHeight() + "\"" +
				(sat ? " imageParameter=\"quality:" + mJPEGQuality + "\"": "") +
				"/>" +
				"<ArrayOfLayer_4>";

		// The head ends with the opening ArrayOfLayer_4 tag, which the collected layer XML follows
		// directly.
		return requestStart + requestBufferEnd.toString();
	}
	
	/**
	 * Prefix match, so "showstreets" also matches a hint such as "showstreets:1"; a null hint
	 * array gives false.
	 */
	protected boolean hasHint(String[] hints, String prefix) {
	    if (hints == null)
	        return false;
	    for (int i = 0; i < hints.length; i++) {
	        if (hints[i].startsWith(prefix))
	            return true;
	    }
	    
	    return false;
	}
	
    /**
     * Template for a 40x40 GIF at the origin with the town and street POI layers hidden. renderMap
     * fills ${CONTEXTNAME}, ${CONTEXTKEY} and ${PROFILE} with plain String.replace and hands the
     * returned image to the image builder to learn the transparent color of that profile.
     */
    private static final String DETERMINE_TRANSPARENT_COLOR_REQUEST =
        "<?xml version=\"1.0\"?>\r\n" +
        "<Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
        "  <Body>" +
        "    <renderMap xmlns=\"http://types.xmap.xserver.garteren.com\">" +
        "      <MapSection_1 scale=\"4\" scrollHorizontal=\"0\" scrollVertical=\"0\" zoom=\"0\">" +
        "        <center xmlns=\"http://xmap.xserver.garteren.com\">" +
        "          <point x=\"0\" y=\"0\" xmlns=\"http://common.xserver.garteren.com\" />" +
        "        </center>" +
        "      </MapSection_1>" +
        "      <MapParams_2 showScale=\"false\" useMiles=\"false\" />" +
        "      <ImageInfo_3 format=\"GIF\" height=\"40\" imageParameter=\"\" width=\"40\" />" +
        "      <ArrayOfLayer_4>" +
        "        <Layer xsi:type=\"StaticPoiLayer\" name=\"town\" visible=\"false\" category=\"-1\" detailLevel=\"0\" objectInfos=\"NONE\" xmlns=\"http://xmap.xserver.garteren.com\" />" +
        "        <Layer xsi:type=\"StaticPoiLayer\" name=\"street\" visible=\"false\" category=\"-1\" detailLevel=\"0\" objectInfos=\"NONE\" xmlns=\"http://xmap.xserver.garteren.com\" />" +
        "      </ArrayOfLayer_4>" +
        "      <boolean_5>true</boolean_5>" +
        "      <CallerContext_6>" +
        "        <wrappedProperties xmlns=\"http://baseservices.service.jabba.garteren.com\">" +
        "          <CallerContextProperty key=\"CoordFormat\" value=\"PTV_MERCATOR\" />" +
        "          <CallerContextProperty key=\"Profile\" value=\"${PROFILE}\" />" +
        "          <CallerContextProperty key=\"ContextName\" value=\"${CONTEXTNAME}\" />" +
        "          <CallerContextProperty key=\"ContextKey\" value=\"${CONTEXTKEY}\" />" +
        "          <CallerContextProperty />" +
        "        </wrappedProperties>" +
        "      </CallerContext_6>" +
        "    </renderMap>" +
        "  </Body>" +
        "</Envelope>";
    
    /**
     * Configuration keys
     */
    private static final String CONFIG_FOREGROUND_MAP_SERVER_URL = "foregroundMapServerURL"; 
    /**
     * These keys are read from CascadedConfig in init; the URL, username, password, log pattern
     * and legacy context keys are also looked up with "." plus the backend name, and the profile
     * keys with "." plus the profile group, as per-backend or per-group overrides.
     */
    private static final String CONFIG_MAP_SERVER_USERNAME = "mapServer.username";
    private static final String CONFIG_MAP_SERVER_PASSWORD = "mapServer.password";
    private static final String CONFIG_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS = "customProviderMaxHttpConnections";
    private static final String CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT = "customProviderHttpConnectionTimeout";
    private static final String CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT = "customProviderHttpConnectionManagerTimeout";
    private static final String CONFIG_MAP_IMAGE_FORMAT = "mapImageFormat";
    private static final String CONFIG_SHOW_WATERMARK = "showWatermark";
    private static final String CONFIG_WATERMARK_FILE = "watermarkFile";
    private static final String CONFIG_WATERMARK_OPAQUENESS_PERCENT = "watermarkOpaquenessPercent";
    private static final String CONFIG_DEBUG_IMAGE_PALETTE = "debugImagePalette";
    private static final String CONFIG_SIMULATED_BITS_PER_SECOND = "simulatedBitsPerSecond";
    private static final String CONFIG_USE_DUMMY_SAT_IMAGE = "useDummySatImage";
    private static final String CONFIG_LEGACY_CONTEXT = "xmap.legacyCallerContext";
    private static final String CONFIG_USE_COMPACT_FOREGROUND_REQUESTS = "xmap.useCompactForegroundRequests";
    private static final String CONFIG_AERIAL_LAYER_NAME = "xmap.aerialLayerName";
    private static final String CONFIG_JPEG_QUALITY = "xmap.jpegQuality";
    private static final String CONFIG_CUSTOM_POI_DEFINITION = "customPOIs";
    private static final String CONFIG_CUSTOM_TILE_DEFINITION = "customTiles";
    private static final String CONFIG_CUSTOM_LAYERSTR_DEFINITION = "customLayerStrings";
    private static final String CONFIG_XMAP_PROFILE_FOREGROUND = "xmap.profile.foreground";
    private static final String CONFIG_XMAP_PROFILE_BACKGROUND = "xmap.profile.background";
    private static final String CONFIG_XMAP_PROFILE_OVERVIEW = "xmap.profile.overview";
    private static final String CONFIG_XMAP_PROFILE_AERIALVIEW = "xmap.profile.aerialview";
    private static final String CONFIG_XMAP_PROFILE_INFO = "xmap.profile.info";
    private static final String CONFIG_XMAP_LOG1 = "xmap.log1";
    private static final String CONFIG_XMAP_LOG2 = "xmap.log2";
    private static final String CONFIG_XMAP_LOG3 = "xmap.log3";
    private static final String CONFIG_TILE_BORDER = "mapTilePadding";
    private static final String CONFIG_CLIP_RECT = "mapClipRect";
    private static final String CONFIG_PNG_WORKAROUND = "mapImageFormat.png.useConversion";

    /**
     * Default values for configuration
     */
    private static final String DEFAULT_MAP_SERVER_URL_XMAP = null; 
    /**
     * Used only when no URL is configured at all and fallback is enabled; otherwise sendRequest
     * throws IllegalStateException.
     */
    private static final String FALLBACK_MAP_SERVER_URL_XMAP = "http://localhost:50010/xmap/ws/XMap"; 
    private static final boolean DEFAULT_MAP_SERVER_URL_FALLBACK = false;
    private static final String DEFAULT_MAP_SERVER_USERNAME = "";
    private static final String DEFAULT_MAP_SERVER_PASSWORD = "";
    /**
     * The same maximum is applied to the total pool and per host; commons-httpclient treats a
     * timeout of 0 as no timeout.
     */
    private static final int DEFAULT_MAX_HTTP_CONNECTIONS = 50;
    private static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 0;
    private static final int DEFAULT_HTTP_CONNECTION_MANAGER_TIMEOUT = 0;
    private static final int DEFAULT_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS = 20;
    /**
     * Custom provider calls get 1000 ms timeouts by default, unlike the map server pool.
     */
    private static final int DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT = 1000;
    private static final int DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT = 1000;
    private static final String DEFAULT_MAP_IMAGE_FORMAT = "GIF";
    private static final boolean DEFAULT_SHOW_WATERMARK = true;
    /**
     * Percent value; init divides by 100, so 7.0 becomes an alpha of 0.07.
     */
    private static final float DEFAULT_WATERMARK_OPAQUENESS_PERCENT = 7.0f;
    private static final boolean DEFAULT_DEBUG_IMAGE_PALETTE = false;
    private static final int DEFAULT_SIMULATED_BITS_PER_SECOND = 0;
    private static final boolean DEFAULT_USE_DUMMY_SAT_IMAGE = false;
    private static final boolean DEFAULT_LEGACY_CONTEXT = false;
    private static final boolean DEFAULT_USE_COMPACT_FOREGROUND_REQUESTS = false;
    private static final String DEFAULT_AERIAL_LAYER_NAME = "aerial";
    /**
     * 0x3c is 60, sent as "quality:60" for satellite images unless configured otherwise.
     */
    private static final byte DEFAULT_JPEG_QUALITY = 0x3c;
    private static final String DEFAULT_CUSTOM_POI_DEFINITION = null;
    private static final String DEFAULT_CUSTOM_TILE_DEFINITION = null;
    private static final String DEFAULT_CUSTOM_LAYERSTR_DEFINITION = null;
    private static final String DEFAULT_XMAP_PROFILE_FOREGROUND = "ajax-fg";
    private static final String DEFAULT_XMAP_PROFILE_BACKGROUND = "ajax-bg";
    private static final String DEFAULT_XMAP_PROFILE_OVERVIEW = "ajax-ov";
    private static final String DEFAULT_XMAP_PROFILE_AERIALVIEW = "ajax-av";
    private static final String DEFAULT_XMAP_PROFILE_INFO = "ajax-info";
    private static final String DEFAULT_XMAP_LOG1 = "";
    private static final String DEFAULT_XMAP_LOG2 = "";
    private static final String DEFAULT_XMAP_LOG3 = "";
    /**
     * Converted in init to 604,800,000 milliseconds.
     */
    private static final int DEFAULT_BACKGROUND_EXPIRY_DAYS = 7; // 7 days
    private static final int DEFAULT_TILE_BORDER = 0; // pixel
    /**
     * Default clip rectangle for ImageParameters, used unless mapClipRect supplies four values.
     */
    private static final DoubleRectangle DEFAULT_CLIP_RECT = new DoubleRectangle(
            -20015087.0, 20015087.0, 20015087.0, -10000000.0, true);
    private static final boolean DEFAULT_PNG_WORKAROUND = false;
    
    /**
     * Static, so every instance shares the providers and each init that configures them reassigns
     * them.
     */
    protected static CustomPOIProvider mCustomPOIProvider = null;
    protected static String mCustomPOIPrefix = null;
    protected static TiledDataProvider mCustomTilesProvider = null;
    protected static String mCustomTilesPrefix = null;
    /**
     * Prefix-to-provider map shared by every instance; entries accumulate across init calls and a
     * repeated prefix replaces the earlier provider.
     */
    protected static HashMap mCustomLayerXmlProviders = new HashMap();

    /**
     * Initialization
     */
    @Override
    public void init(CascadedConfig config, MapLogger logger) throws Exception {
        // Has to run first: this method reads mConfig and mLogger, which this class never assigns
        // itself.
        super.init(config, logger);

        mMapServerURL = mConfig.getString(CONFIG_MAP_SERVER_URL, DEFAULT_MAP_SERVER_URL_XMAP);
        
        mForegroundMapServerURL = mConfig.getString(CONFIG_FOREGROUND_MAP_SERVER_URL, null);
        mMapServerURLFallback = mConfig.getBoolean(CONFIG_MAP_SERVER_URL_FALLBACK, DEFAULT_MAP_SERVER_URL_FALLBACK);
        
        // Total and per-host limits are set to the same value, so a single map server host can use
        // the whole pool.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        
        int maxHttpConnections = mConfig.getInt(CONFIG_MAX_HTTP_CONNECTIONS, DEFAULT_MAX_HTTP_CONNECTIONS);
        int httpConnectionTimeout = mConfig.getInt(CONFIG_HTTP_CONNECTION_TIMEOUT, DEFAULT_HTTP_CONNECTION_TIMEOUT);
        int httpConnectionManagerTimeout = mConfig.getInt(CONFIG_HTTP_CONNECTION_MANAGER_TIMEOUT, DEFAULT_HTTP_CONNECTION_MANAGER_TIMEOUT);
        connectionManager.getParams().setMaxTotalConnections(maxHttpConnections);
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(maxHttpConnections);
        connectionManager.getParams().setConnectionTimeout(httpConnectionTimeout);
        // mHttpClient is built with the configuration so TimeoutHttpClient can apply its own
        // settings, and the connection manager timeout bounds how long a request waits for a free
        // pooled connection.
        mHttpClient = new TimeoutHttpClient(connectionManager, mConfig);
        mHttpClient.getParams().setConnectionManagerTimeout(httpConnectionManagerTimeout);
        
        // Idle connections are watched only with HTTP/1.1, where connections are kept open, and
        // only when the configured idle time is positive.
        mUseHttp10 = mConfig.getBoolean(CONFIG_HTTP_USE_10, DEFAULT_HTTP_USE_10);
        if(!mUseHttp10) {
            mIdleConnectionTimeout = mConfig.getInt(CONFIG_HTTP_MAX_IDLE_TIME, DEFAULT_HTTP_MAX_IDLE_TIME);
            if(mIdleConnectionTimeout > 0)
                startConnectionWatchDog(connectionManager, mIdleConnectionTimeout);
        }
        
        // initialize connection manager for custom map tiles
        MultiThreadedHttpConnectionManager customProviderConnectionManager = new MultiThreadedHttpConnectionManager();
        // Separate pool so slow custom providers cannot take connections from map server calls.
        int customProviderMaxHttpConnections = mConfig.getInt(CONFIG_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS, DEFAULT_CUSTOM_PROVIDER_MAX_HTTP_CONNECTIONS);
        int customProviderHttpConnectionTimeout = mConfig.getInt(CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT, DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_TIMEOUT);
        int customProviderHttpConnectionManagerTimeout = mConfig.getInt(CONFIG_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT, DEFAULT_CUSTOM_PROVIDER_HTTP_CONNECTION_MANAGER_TIMEOUT);
        customProviderConnectionManager.getParams().setMaxTotalConnections(customProviderMaxHttpConnections);
        customProviderConnectionManager.getParams().setDefaultMaxConnectionsPerHost(customProviderMaxHttpConnections);
        customProviderConnectionManager.getParams().setConnectionTimeout(customProviderHttpConnectionTimeout);
        mCustomHttpClient = new CustomHttpClient(customProviderConnectionManager, mConfig);
        mCustomHttpClient.getParams().setConnectionManagerTimeout(customProviderHttpConnectionManagerTimeout);
        
		mMapServerUsername = mConfig.getString(CONFIG_MAP_SERVER_USERNAME, DEFAULT_MAP_SERVER_USERNAME);
		mMapServerPassword = mConfig.getString(CONFIG_MAP_SERVER_PASSWORD, DEFAULT_MAP_SERVER_PASSWORD);
		
		// Checked once here so sendRequest knows whether the global username needs pattern
		// expansion.
		mMapServerUsernamePattern = mMapServerUsername.indexOf("$") > -1;
		
		mMapImageFormat = mConfig.getString(CONFIG_MAP_IMAGE_FORMAT, DEFAULT_MAP_IMAGE_FORMAT);
		
		// The 24L forces long arithmetic; for example 30 days is 2,592,000,000 ms, which would not
		// fit in an int.
		mBackgroundExpiryMillis = mConfig.getInt(CONFIG_BACKGROUND_EXPIRY_DAYS, DEFAULT_BACKGROUND_EXPIRY_DAYS) * 24L * 3600 * 1000;

		mXMapLog1Pattern = mConfig.getString(CONFIG_XMAP_LOG1, DEFAULT_XMAP_LOG1);
		mXMapLog2Pattern = mConfig.getString(CONFIG_XMAP_LOG2, DEFAULT_XMAP_LOG2);
		mXMapLog3Pattern = mConfig.getString(CONFIG_XMAP_LOG3, DEFAULT_XMAP_LOG3);

		mXMapProfileForeground = mConfig.getString(CONFIG_XMAP_PROFILE_FOREGROUND, DEFAULT_XMAP_PROFILE_FOREGROUND);
		mXMapProfileBackground = mConfig.getString(CONFIG_XMAP_PROFILE_BACKGROUND, DEFAULT_XMAP_PROFILE_BACKGROUND);
		mXMapProfileOverview = mConfig.getString(CONFIG_XMAP_PROFILE_OVERVIEW, DEFAULT_XMAP_PROFILE_OVERVIEW);
		mXMapProfileAerialview = mConfig.getString(CONFIG_XMAP_PROFILE_AERIALVIEW, DEFAULT_XMAP_PROFILE_AERIALVIEW);
		mXMapProfileInfo = mConfig.getString(CONFIG_XMAP_PROFILE_INFO, DEFAULT_XMAP_PROFILE_INFO);
		
		mXMapAerialLayerName = mConfig.getString(CONFIG_AERIAL_LAYER_NAME, DEFAULT_AERIAL_LAYER_NAME);
		
		mJPEGQuality = mConfig.getInt(CONFIG_JPEG_QUALITY, DEFAULT_JPEG_QUALITY);
		mSimulatedBitsPerSecond = mConfig.getInt(CONFIG_SIMULATED_BITS_PER_SECOND, DEFAULT_SIMULATED_BITS_PER_SECOND);
		mUseDummySatImage = mConfig.getBoolean(CONFIG_USE_DUMMY_SAT_IMAGE, DEFAULT_USE_DUMMY_SAT_IMAGE);
		
		mLegacyCallerContextFormat = mConfig.getBoolean(CONFIG_LEGACY_CONTEXT, DEFAULT_LEGACY_CONTEXT);
		
		mUseCompactForegroundRequests = mConfig.getBoolean(CONFIG_USE_COMPACT_FOREGROUND_REQUESTS, DEFAULT_USE_COMPACT_FOREGROUND_REQUESTS);
		
		// The definition is "<prefix>,<classname>"; the class is loaded by name and built with its
		// no-argument constructor, then given the logger and the custom HTTP client if it
		// implements the matching interface. The prefix is set before loading, so if loading fails
		// the prefix stays set while the provider keeps its previous value, null on the first
		// init, and buildMapRequest then skips that category.
		String customPOIDef = mConfig.getString(CONFIG_CUSTOM_POI_DEFINITION, DEFAULT_CUSTOM_POI_DEFINITION);
		if (customPOIDef != null) {
			mLogger.info("using customn poi definition " + customPOIDef);

			String[] parts = customPOIDef.split(",");
			// Exactly two comma-separated parts are required; otherwise only an error is logged
			// and no provider is set.
			if (parts.length != 2) {
				mLogger.error("ERROR: invalid poi definition: must be \"<prefix>,<classname>\"");
			} else {
				try {
					mCustomPOIPrefix = parts[0];
					mCustomPOIProvider = (CustomPOIProvider) Class.forName(parts[1]).newInstance();
					
					if (mCustomPOIProvider instanceof MapLogging)
        				((MapLogging) mCustomPOIProvider).setMapLogger(mLogger);
        				
                    if (mCustomPOIProvider instanceof RemoteHttpClient) {
                        RemoteHttpClient rhc = (RemoteHttpClient) mCustomPOIProvider;
                        rhc.setHttpClient(mCustomHttpClient);
                    }
				} catch (Exception e) {
					mLogger.error("error accessing custom POI provider", e);
				}
			}
		}
		
		// Same "<prefix>,<classname>" handling as for POIs; buildMapRequest sends this provider's
		// bytes as base64 SMO data.
		String customTilesDef = mConfig.getString(CONFIG_CUSTOM_TILE_DEFINITION, DEFAULT_CUSTOM_TILE_DEFINITION);
		if (customTilesDef != null) {
			mLogger.info("using customn tile definition " + customTilesDef);

			String[] parts = customTilesDef.split(",");
			if (parts.length != 2) {
				mLogger.error("ERROR: invalid tile definition: must be \"<prefix>,<classname>\"");
			} else {
				try {
					mCustomTilesPrefix = parts[0];
					mCustomTilesProvider = (TiledDataProvider) Class.forName(parts[1]).newInstance();
					
					if (mCustomTilesProvider instanceof MapLogging)
                        ((MapLogging) mCustomTilesProvider).setMapLogger(mLogger);
                        
                    if (mCustomTilesProvider instanceof RemoteHttpClient) {
                        RemoteHttpClient rhc = (RemoteHttpClient) mCustomTilesProvider;
                        rhc.setHttpClient(mCustomHttpClient);
                    }
				} catch (Exception e) {
					mLogger.error("error accessing custom tiles provider", e);
				}
			}
		}
		
		// Several definitions are separated by ';', each "<prefix>,<classname>". A malformed or
		// failing entry is logged and skipped without stopping the others, and each good one is
		// stored in the static map under its prefix.
		String customLayerStrDef = mConfig.getString(CONFIG_CUSTOM_LAYERSTR_DEFINITION, DEFAULT_CUSTOM_LAYERSTR_DEFINITION);
		if (customLayerStrDef != null) {
			mLogger.info("using customn layer string definition " + customLayerStrDef);

			String[] allProviders = customLayerStrDef.split(";");
			for (int i = 0; i < allProviders.length; i++) {
			    String providerDef = allProviders[i];
    			String[] parts = providerDef.split(",");
    			if (parts.length != 2) {
    				mLogger.error("ERROR: invalid poi definition: must be \"<prefix>,<classname>\"");
    			} else {
    				try {
    					String prefix = parts[0];
    					LayerStringProvider layerProvider = (LayerStringProvider) Class.forName(parts[1]).newInstance();
    					if (layerProvider instanceof MapLogging)
                            ((MapLogging) layerProvider).setMapLogger(mLogger);
                            
                        if (layerProvider instanceof RemoteHttpClient) {
                            RemoteHttpClient rhc = (RemoteHttpClient) layerProvider;
                            rhc.setHttpClient(mCustomHttpClient);
                        }
    					mCustomLayerXmlProviders.put(prefix, layerProvider);
    				} catch (Exception e) {
				    	mLogger.error("error accessing custom layer provider", e);
				    }
    			}
			}
		}
		
		boolean showWatermark = mConfig.getBoolean(CONFIG_SHOW_WATERMARK, DEFAULT_SHOW_WATERMARK);
		String watermarkFile = mConfig.getString(CONFIG_WATERMARK_FILE, null);
		// Percent to fraction: 7 becomes 0.07.
		float watermarkAlpha = mConfig.getFloat(CONFIG_WATERMARK_OPAQUENESS_PERCENT, DEFAULT_WATERMARK_OPAQUENESS_PERCENT) / 100f;
		
		mTileBorder = mConfig.getInt(CONFIG_TILE_BORDER, DEFAULT_TILE_BORDER);
		// Expects four comma-separated values; an empty string or any other count keeps the
		// current rectangle.
		String clipRect = mConfig.getString(CONFIG_CLIP_RECT, "");
		if (clipRect.length() > 0) {
		    String[] clipRectParts = clipRect.split(",");
		    if (clipRectParts.length == 4)
		        mClipRect = new DoubleRectangle(clipRectParts[0], clipRectParts[1], clipRectParts[2], clipRectParts[3], true);
		}
		
		mPngWorkaround = mConfig.getBoolean(CONFIG_PNG_WORKAROUND, DEFAULT_PNG_WORKAROUND); 
		mImageBuilder = new MapImageBuilder(mLogger, showWatermark, watermarkFile, watermarkAlpha);
		boolean showDebugImagePalette = mConfig.getBoolean(CONFIG_DEBUG_IMAGE_PALETTE, DEFAULT_DEBUG_IMAGE_PALETTE);
		mImageBuilder.setShowDebugImagePalette(showDebugImagePalette);
		
		// These three names form the pool getRest uses when a request lists only visible or only
		// hidden layers.
		mXMapLayers.put("Town", Boolean.TRUE);
		mXMapLayers.put("Street", Boolean.TRUE);
		mXMapLayers.put("Background", Boolean.TRUE);
    }

    @Override
	public void destroy() {
        // The watchdog is stopped before the clients it watches are released.
        stopConnectionWatchDog();
        destroyHttpClient(mHttpClient);
        destroyHttpClient(mCustomHttpClient);
    }

	/**
	 * Returns the pool keys that do not appear in covered. Pool keys are copied as TRUE, then
	 * every covered name is written as FALSE (names outside the pool are added as FALSE too), and
	 * keys not marked FALSE are collected. The identity comparison works because only the
	 * Boolean.TRUE and Boolean.FALSE constants are stored. Example: pool {Town, Street,
	 * Background} and covered [Town] give Street and Background, in HashMap order, which is not
	 * defined.
	 */
	private String[] getRest(Map pool, String[] covered) {
		Map poolClone = new HashMap();
		Iterator it = pool.keySet().iterator();
		
		while (it.hasNext()) {
			poolClone.put(it.next(), Boolean.TRUE);
		}
		
		for (int i = 0; i < covered.length; i++) {
			poolClone.put(covered[i], Boolean.FALSE);
		}
		
		ArrayList retVal = new ArrayList();
		it = poolClone.keySet().iterator();
		
		while (it.hasNext()) {
			String key = (String) it.next();
			if (poolClone.get(key) != Boolean.FALSE) {
				retVal.add(key);
			}
		}
		
		return (String[]) retVal.toArray(new String[retVal.size()]);
	}
		
	/**
	 * Order of precedence: fromRPC gives the info profile, then townVisible gives foreground when
	 * transparent or overview otherwise, then sat gives aerial, and everything else gives
	 * background. Each case first tries the key plus "." plus profileGroup and falls back to the
	 * configured field. Example: townVisible, not transparent, group "g" looks up
	 * "xmap.profile.overview.g" and otherwise uses mXMapProfileOverview, "ajax-ov" by default.
	 */
	protected String getProfile(boolean transparent, boolean townVisible, boolean sat, boolean fromRPC, String profileGroup) {
        String profileName = null;
		
		if (fromRPC) {
			if (profileGroup != null) {
				profileName = mConfig.getString(CONFIG_XMAP_PROFILE_INFO + "." + profileGroup, null);
			}
			if (profileName == null) {
				profileName = mXMapProfileInfo;
			}
        } else if (townVisible) {
			if (transparent) {
				if (profileGroup != null) {
					profileName = mConfig.getString(CONFIG_XMAP_PROFILE_FOREGROUND + "." + profileGroup, null);
				}
				if (profileName == null) {
					profileName = mXMapProfileForeground;
				}
			} else {
				if (profileGroup != null) {
					profileName = mConfig.getString(CONFIG_XMAP_PROFILE_OVERVIEW + "." + profileGroup, null);
				}
				if (profileName == null) {
					profileName = mXMapProfileOverview;
				}
			}
        } else if (sat) {
			if (profileGroup != null) {
				profileName = mConfig.getString(CONFIG_XMAP_PROFILE_AERIALVIEW + "." + profileGroup, null);
			}
			if (profileName == null) {
				profileName = mXMapProfileAerialview;
			}
		} else {
			if (profileGroup != null) {
			    profileName = mConfig.getString(CONFIG_XMAP_PROFILE_BACKGROUND + "." + profileGroup, null);
			}
			if (profileName == null) {
				profileName = mXMapProfileBackground;
			}
		}
            
        return profileName;
	}
	
	/**
	 * Resolves the caller-context settings for one request: the legacy flag and the three log
	 * patterns come from keys suffixed with the backend name when present, otherwise from the
	 * global fields. The patterns are filled at call time and XServerUtils appends the element
	 * numbered paramNum to output.
	 */
	protected void makeCallerContext(StringBuffer output, int paramNum, String profile, String coordFormat, String geometry, String backendServer, String contextName, String contextKey) throws ServletException {
        boolean legacyCallerContextFormat = mLegacyCallerContextFormat;
        String xMapLog1Pattern = null;
        String xMapLog2Pattern = null;
        String xMapLog3Pattern = null;

	    if(backendServer != null) {
            // getBooleanObject gives null when the backend key is absent, which keeps the global
            // flag.
            Boolean legacyCallerContextFormatObject = mConfig.getBooleanObject(CONFIG_LEGACY_CONTEXT + "." + backendServer, null);
            if(legacyCallerContextFormatObject != null)
                legacyCallerContextFormat = legacyCallerContextFormatObject.booleanValue();
            
            xMapLog1Pattern = mConfig.getString(CONFIG_XMAP_LOG1 + "." + backendServer, null);
            xMapLog2Pattern = mConfig.getString(CONFIG_XMAP_LOG2 + "." + backendServer, null);
            xMapLog3Pattern = mConfig.getString(CONFIG_XMAP_LOG3 + "." + backendServer, null);
        }
	    
	    if (xMapLog1Pattern == null)
	        xMapLog1Pattern = mXMapLog1Pattern;
	    if (xMapLog2Pattern == null)
	        xMapLog2Pattern = mXMapLog2Pattern;
        if (xMapLog3Pattern == null)
            xMapLog3Pattern = mXMapLog3Pattern;

		XServerUtils.makeCallerContext(output, paramNum,
            mLogger.fillLogPattern(xMapLog1Pattern),
            mLogger.fillLogPattern(xMapLog2Pattern),
            mLogger.fillLogPattern(xMapLog3Pattern),
            profile, coordFormat, geometry, contextName, contextKey, legacyCallerContextFormat);
    }
	
	/**
	 * The session is fetched only when there are ids, so requests without SMOs do not make
	 * request.getSession() create one. Each id has to have base64 data registered in the session;
	 * the first unknown id throws ServletException and stops the loop.
	 */
	protected void addSMOLayers(StringBuffer requestBuffer, HttpServletRequest request, String[] smoIds) throws Exception {
	    int smoCount = smoIds.length;
	    HttpSession session = ((smoCount > 0) ? request.getSession() : null);
	    
	    for(int i = 0; i < smoCount; i++) {
	        String encodedSmoData = getRegisteredSmoBase64Encoded(session, smoIds[i]);
	        if(encodedSmoData == null)
	            throw new ServletException("SMO not registered: '" + smoIds[i] + "'");
	            
	        requestBuffer.append("<Layer xsi:type=\"SMOLayer\" " +
					"name=\"" + encodeString(smoIds[i]) + "\" " +
					"visible=\"true\" " +
					"configuration=\"\" objectInfos=\"REFERENCEPOINT\" " +
					"smoData=\"" + encodedSmoData + "\" " +
					"xmlns=\"http://xmap.xserver.garteren.com\" />");
	    }
	}

    /**
     * Builds a new POST for one attempt; sendRequest calls it again for every retry. Credentials
     * are sent as plain "username" and "password" headers only when non-null, next to an optional
     * Authorization header, and the body is UTF-8 XML with an empty SOAPAction.
     */
    protected PostMethod makePostMethod(String request, String mapServerURL, String mapServerUser, String mapServerPassword, String authorizationHeader) throws IOException {
        PostMethod postMethod = new PostMethod(mapServerURL);
        postMethod.addRequestHeader("SOAPAction", "");
        postMethod.addRequestHeader("Content-type", "text/xml; charset=UTF-8");
        if(mapServerUser != null)
            postMethod.addRequestHeader("username", mapServerUser);
        if(mapServerPassword != null)
            postMethod.addRequestHeader("password", mapServerPassword);
        if(authorizationHeader != null)
            postMethod.addRequestHeader("Authorization", authorizationHeader);
        postMethod.setRequestEntity(new StringRequestEntity(request, "text/xml", "UTF-8"));
        
        if(mUseHttp10)
            postMethod.getParams().setVersion(HttpVersion.HTTP_1_0);
        else
            postMethod.getParams().setVersion(HttpVersion.HTTP_1_1);
            
        return postMethod;
    }

	/**
	 * Same call without capturing response headers.
	 */
	protected String sendRequest(String request, String backendServer, boolean townVisible, String authorizationHeader, String requestUsername, String requestPassword) throws IOException {
	    return sendRequest(request, backendServer, townVisible, authorizationHeader, requestUsername, requestPassword, null);
	}
	
	/**
	 * URL resolution: with a backend and Town visible, the backend foreground key is tried, then
	 * the global foreground URL; if still null, the backend URL key is tried and a miss throws
	 * unless fallback is enabled. Without a backend, Town visible picks the global foreground URL.
	 * Whatever is still null then uses mMapServerURL, and finally the fallback constant or an
	 * exception. Example: backend "b2", Town hidden, no "mapServerURL.b2" key and fallback on
	 * gives mMapServerURL.
	 */
	protected String sendRequest(String request, String backendServer, boolean townVisible, String authorizationHeader, String requestUsername, String requestPassword, Map<String, Header> responseHeaders) throws IOException {
	    String mapServerURL = null;
	    if(backendServer != null) {
            if(townVisible) {
                mapServerURL = mConfig.getString(CONFIG_FOREGROUND_MAP_SERVER_URL + "." + backendServer, null);
                if(mapServerURL == null)
                    mapServerURL = mForegroundMapServerURL;
            }
            if(mapServerURL == null) {
                mapServerURL = mConfig.getString(CONFIG_MAP_SERVER_URL + "." + backendServer, null);
                if(mapServerURL == null && !mMapServerURLFallback)
                    throw new IllegalStateException("No map server URL found for backend " +
                        backendServer + " (and mapServerURLFallback is false)");
            }
        } else if(townVisible) {
            mapServerURL = mForegroundMapServerURL;
        }
        
        if(mapServerURL == null) {
            mapServerURL = mMapServerURL;
            if(mapServerURL == null) {
                if(!mMapServerURLFallback)
                    throw new IllegalStateException("No map server URL configured (and mapServerURLFallback is false)");
                mapServerURL = FALLBACK_MAP_SERVER_URL_XMAP;
            }
        }
        
        // A backend-specific username is expanded only when it contains '$'; without one the
        // global username is used, expanded if init found a '$' in it.
        String mapServerUser = null;
        if (backendServer != null) {
            mapServerUser = mConfig.getString(CONFIG_MAP_SERVER_USERNAME + "." + backendServer, null);
            if (mapServerUser != null && mapServerUser.length() != 0 && mapServerUser.indexOf("$") != -1) {
                mapServerUser = mLogger.fillLogPattern(mapServerUser);
            }
        }
        
        if(mapServerUser == null) {
            if (mMapServerUsernamePattern)
                mapServerUser = mLogger.fillLogPattern(mMapServerUsername);
            else
                mapServerUser = mMapServerUsername;
        }
        
        // Username and password are sent only for a non-empty username; the password is taken from
        // the backend key first, then the global setting. A username from the request replaces
        // both values, but its password is taken only when the request also supplies a username;
        // with neither, no credential headers are sent.
        String username = null;
        String password = null;
        
        if (mapServerUser.length() != 0) {
            username = mapServerUser;
            if (backendServer != null) {
    	        password = mConfig.getString(CONFIG_MAP_SERVER_PASSWORD + "." + backendServer, null);
    	    }
    	            
    	    if (password == null)
    	        password = mMapServerPassword;
    	}
    	        
    	if(requestUsername != null) {
    	    username = requestUsername;
    	    if(requestPassword != null)
    	        password = requestPassword;
    	}
    	        
    	PostMethod postMethod = makePostMethod(request, mapServerURL, username, password, authorizationHeader);
        try {
            // Status 500 and 503 are retried up to twice, so at most three attempts; each retry
            // aborts and releases the previous method and builds a new one. Every other status is
            // not retried.
            int retry = 2;
            
            int statusCode = mHttpClient.executeMethod(postMethod);
            while((statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) && retry-- > 0) {
                mLogger.error("xmap call failed with status code " + statusCode + " -> retrying...");
                postMethod.abort();
                postMethod.releaseConnection();
                postMethod = makePostMethod(request, mapServerURL, username, password, authorizationHeader);
                statusCode = mHttpClient.executeMethod(postMethod);
            }
            
            // The caller's map is cleared, then filled with lower-cased header names; the
            // containsKey check keeps the first header of each name.
            if (statusCode == HttpStatus.SC_OK) {
                if (responseHeaders != null) {
                    responseHeaders.clear();
                    Header[] headers = postMethod.getResponseHeaders();
                    for (int i=0; headers != null && i < headers.length; i++) {
                        // Null headers or header names are skipped.
                        String key = headers[i] != null ? headers[i].getName() : null;
                        if (key != null && !responseHeaders.containsKey(key.toLowerCase()))
                            responseHeaders.put(key.toLowerCase(), headers[i]);
                    }
                }
                // The whole body is buffered and decoded as UTF-8 before the connection is given
                // back.
                InputStream responseStream = postMethod.getResponseBodyAsStream();
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(10240);
                pipe(responseStream, byteBuffer);
                responseStream.close();
                postMethod.releaseConnection();
        
                return byteBuffer.toString("UTF-8");
            } else {
                // Any status other than 200 after the retries becomes an IOException carrying the
                // status, which renderMap wraps in a ServletException.
                postMethod.abort();
                postMethod.releaseConnection();
                throw new IOException("received bad Http-Status from Backend: " + statusCode);
            }
        } finally {
            // Runs on every path, including exceptions thrown by executeMethod, so the pooled
            // connection is returned.
            postMethod.releaseConnection();
        }
    }
	
	protected byte[] getImageXMap(Document document, boolean sat) {
		// The dummy image is read from the component class loader on the first call and cached in
		// satdummy; that first call returns a separate copy, later calls return the cached array
		// itself.
		if(sat && mUseDummySatImage) {
		    if (satdummy != null)
	    		return satdummy;
	    	InputStream stream = WebcomponentServlet.getComponentLoader().getResourceAsStream("imginternal/com/garteren/webcomponent/map/sat.jpg");
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try {
                pipe(stream, image);
            } catch (IOException e) {
            	throw new RuntimeException("Can't read dummy satellite image", e);
            } finally {
                // A failure to close the stream is ignored because the bytes are already read.
                try { stream.close(); } catch (Exception e) {} // ignore
            }
            satdummy = image.toByteArray();
	    	return image.toByteArray();
	    }
		// The image is the base64 rawImage attribute of an image element in the namespace bound to
		// the prefix xmap; no such attribute gives null.
		XPath xpath = document.createXPath("//xmap:image/@rawImage");
		
		HashMap uris = new HashMap();
		uris.put("xmap", "http://xmap.xserver.garteren.com");
		xpath.setNamespaceURIs(uris);
		
		Node base64Image = xpath.selectSingleNode(document);
		
		if (base64Image == null)
			return null;
		else {
			return new Base64().decode(base64Image.getText().getBytes());
		}
    }
   
	/**
	 * Splits a comma-separated list in which each item is either a URL-encoded value or
	 * "provider$value" with both parts URL-encoded. Splitting happens before decoding, so an
	 * encoded comma survives inside a value, and URLDecoder turns '+' into a space. Example:
	 * "shops$a%2Cb,banks" gives ["shops$a,b", "banks"]; an empty item gives "", and "p$" gives
	 * "p$".
	 */
	private String[] decodePOICategories (String encodedPOICategories) {
	    try {
            ArrayList result = new ArrayList();
    	    int length = encodedPOICategories.length();
            int start = 0;
    	    String provider = null;
    	    for (int i = 0; i <= length; i++) {
    	        // A virtual comma at i == length flushes the last item without duplicating the
    	        // code.
    	        char c = ((i == length) ? ',' : encodedPOICategories.charAt(i));
    	        if (c == ',') {
    	            if (provider == null) {
                        if (i == start)
                            result.add("");
                        else
    	                    result.add(URLDecoder.decode(encodedPOICategories.substring(start, i), "UTF-8"));
                        start = i + 1;
                    } else {
                        if (i == start)
                            result.add(provider + "$");
                        else
                            result.add(provider + "$" + URLDecoder.decode(encodedPOICategories.substring(start, i), "UTF-8"));
                        start = i + 1;
                        provider = null;
                    }
                } else if (provider == null && c == '$') {
                    if (i == start)
                        provider = "";
                    else
                        provider = URLDecoder.decode(encodedPOICategories.substring(start, i), "UTF-8");
                    start = i + 1;
                }
            }
            String[] resultArray = new String[result.size()];
    	    return (String[]) result.toArray(resultArray);
	    } catch (UnsupportedEncodingException e) {
	        // UTF-8 is a charset every Java platform has to support, so this branch is not
	        // expected to be reached.
	        throw new IllegalStateException("Unexpected UnsupportedEncodingException for UTF-8");
	    }
	}
	
	/**
	 * Handles one tile request: parses parameters, derives the layer lists and townVisible,
	 * applies the restriction, authentication and cache checks, stores the request attributes,
	 * builds the request, learns the transparent color when needed, calls the server, stores POIs
	 * and writes the image. The 304 and small-image returns happen before any map server call, and
	 * every failure inside the main try is rethrown as a ServletException.
	 */
	@Override
	public void renderMap(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    long t1 = System.currentTimeMillis();
		mLogger.startMeasure("Extracting request parameters");
		String reqProfileGroup = getRequestParameter(request, "profileGroup");
		String backendServer = getRequestParameter(request, "backendServer");
		String visibleLayers = getRequestParameter(request, "visibleLayers");
		String hiddenLayers = getRequestParameter(request, "hiddenLayers");
		String poiCategories = getRequestParameter(request, "poiCategoriesEnc");
		boolean poiCategoriesEncoded = true;
		// The encoded form is preferred; the plain parameter is split on commas without any URL
		// decoding.
		if (poiCategories == null) {
		    poiCategories = getRequestParameter(request, "poiCategories");
		    poiCategoriesEncoded = false;
		}
		String smoIds = getRequestParameter(request, "smoIds");
		
		String transparentString = getRequestParameter(request, "transparent"); 
		boolean transparent = false;
		// Any case of "true" counts; anything else, including a missing parameter, is false.
		if (transparentString != null && transparentString.toUpperCase().equals("TRUE"))
			transparent = true;
		
		boolean sat = false;
		String satString = getRequestParameter(request, "sat");
		if (satString != null && satString.toUpperCase().equals("TRUE"))
			sat = true;
		
		String imageId = getRequestParameter(request, "imageId");
		
		mLogger.startMeasure("Building request for map server");
		
        boolean townVisible = false;
    
		// An empty string still splits into [""], one element, so an empty but present parameter
		// does not count as missing in the complement step below.
		String[] visibleLayersArray = (visibleLayers != null ? visibleLayers.split(",") : EMPTY_STRING_ARR);
		String[] hiddenLayersArray = (hiddenLayers != null ? hiddenLayers.split(",") : EMPTY_STRING_ARR);
		String[] poiCategoriesArray;
		if (poiCategoriesEncoded)
		    poiCategoriesArray = decodePOICategories(poiCategories);
		else
		    poiCategoriesArray = (poiCategories != null ? poiCategories.split(",") : EMPTY_STRING_ARR);
		String[] smoIdArr = (smoIds != null ? smoIds.split(",") : EMPTY_STRING_ARR);

		// Only one list is derived: with no visible layers, visible becomes the pool minus the
		// hidden ones; otherwise, with no hidden layers, hidden becomes the pool minus the visible
		// ones. Example: hidden "Town" and no visible list gives visible Street and Background.
		if (visibleLayersArray.length == 0)
		    visibleLayersArray = getRest(mXMapLayers, hiddenLayersArray);
		else if (hiddenLayersArray.length == 0)
		    hiddenLayersArray = getRest(mXMapLayers, visibleLayersArray);
		
		// townVisible drives the profile, the URL choice, the cache headers and the tile border,
		// and it is true only when Town ends up in the visible list.
		for (int i = 0; i < visibleLayersArray.length; i++) {
			if ("Town".equals(visibleLayersArray[i])) {
			    townVisible = true;
			}
		}
		
		// Requests marked restrictedUse may fetch neither satellite nor transparent images.
		if (Boolean.TRUE.equals(request.getAttribute("restrictedUse")) && (sat || transparent)) {
		    mLogger.warn("unauthorized access");
		    throw new ServletException("unauthorized access to protected layer");
		}
		
		boolean fromRPC = Boolean.TRUE.equals(request.getAttribute("fromRPC"));
		
		// RPC calls skip authentication and caching here, and later return after storing POIs
		// without writing an image.
		if(!fromRPC) {
		    Authenticator authenticator = (Authenticator) request.getAttribute("authenticator");
		    if (authenticator != null) {
	            // Tells the authenticator whether this is a background tile before it checks the
	            // request.
	            request.setAttribute("isBackgroundRequest", new Boolean(!townVisible));
	            request.setAttribute("isRpcCall", Boolean.FALSE);
	            authenticator.authenticate(request);
		    }
		    
            mLogger.startMeasure("Setting cache headers");
            // Foreground tiles are never cached and transparent ones are logged; background tiles
            // get cache headers, and an If-Modified-Since younger than the expiry is answered with
            // 304 before any map server call.
            if(townVisible) {
                if(transparent)
                    mLogger.logInfo(request);
                setNoCacheHeaders(response);
            } else {
                setCacheHeaders(response, mBackgroundExpiryMillis);
                long modifiedSinceDiff = getModifiedSinceDiff(request);
                if(modifiedSinceDiff != -1L && modifiedSinceDiff < mBackgroundExpiryMillis) {
                    mLogger.printMeasures("If-Modified-Since request - sending 'use local copy'");
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
            }
        }
		
        // buildMapRequest reads these attributes, so they have to be set before it is called.
        request.setAttribute("transparent", new Boolean(transparent));
        request.setAttribute("townVisible", new Boolean(townVisible));
        request.setAttribute("visibleLayers", visibleLayersArray);
        request.setAttribute("hiddenLayers", hiddenLayersArray);
        request.setAttribute("poiCategories", poiCategoriesArray);
        request.setAttribute("smoIds", smoIdArr);

        // Binding the request lets custom providers see it during buildMapRequest; the finally
        // block below clears it even when building fails.
        mCustomHttpClient.setCurrentRequest(request);

        // Padding applies only to background tiles that are not satellite images, matching the
        // field's rule.
        int tileBorder = (!townVisible && !sat) ? mTileBorder : 0;
        ImageParameters imgParams = new ImageParameters(request, tileBorder, mClipRect);
        
        // Below 32 pixels in either dimension no server call is made: normal requests get an empty
        // image in the configured format and RPC calls get nothing.
        if (imgParams.getPixelRect().getWidth() < 32 || imgParams.getPixelRect().getHeight() < 32) {
            // image size too small
            
            if (!fromRPC)
                mImageBuilder.writeEmptyImage(mMapImageFormat, imgParams, response);
            
            return;
        }
        
        String requestUsername = getRequestParameter(request, "username");
        String requestPassword = getRequestParameter(request, "password");

		// Empty context strings are used unless the license lookup below succeeds and reports a
		// context.
		String contextName = "";
		String contextKey = "";
		try {
            // The license file is looked up under the directory named by a system property; a
            // LicensingException leaves both context values blank and rendering continues.
            IContextLicense licMgr = (IContextLicense) SimpleLicenseMgr.initialize(System.getProperty("catalina.home") + "/license.ptv", true, false);
            if (licMgr.hasContext()) {
                contextName = licMgr.getContextName();
                contextKey = licMgr.getContextKey();
            }
        } catch (LicensingException e) {  
            // nop
        }

		String requestString;
		try {
		    requestString = buildMapRequest(imgParams, request, contextName, contextKey);
        } finally {
    	    mCustomHttpClient.setCurrentRequest(null);
    	}
		
		long t2 = System.currentTimeMillis();

		// The custom header's value is prefixed with "Basic " and forwarded as the Authorization
		// header.
		String authorizationHeader = request.getHeader("xsaas-authorization");
		if(authorizationHeader != null)
		    authorizationHeader = "Basic " + authorizationHeader;
		    
		long t3, t4;

		try {
			// The foreground profile for the group is computed whatever the request flags are,
			// because transparent colors are cached per foreground profile.
			String tmpBackendFgProfile = getProfile(true, true, false, false, reqProfileGroup);
			
			// The first transparent non-RPC request for a profile sends the template request and
			// lets the image builder derive the color from the returned image; once the builder
			// reports a color, later requests skip this extra call.
			if (!fromRPC && transparent && mImageBuilder.getTransparentColor(tmpBackendFgProfile) == null) {
                mLogger.info("determining transparent colors for profile group " + reqProfileGroup + " -> backend profile = " + tmpBackendFgProfile);
				String requestWithContext = DETERMINE_TRANSPARENT_COLOR_REQUEST.replace("${CONTEXTNAME}", contextName);
				requestWithContext = requestWithContext.replace("${CONTEXTKEY}", contextKey);
				String emptyImageStr = sendRequest(requestWithContext.replace("${PROFILE}", tmpBackendFgProfile), backendServer, townVisible, authorizationHeader, requestUsername, requestPassword);
				Document document = DocumentHelper.parseText(emptyImageStr);
	            byte[] emptyImage = getImageXMap(document, false);

                mImageBuilder.determineTransparentColor(tmpBackendFgProfile, emptyImage);
            }
			
			mLogger.startMeasure("Sending request to map server");
			// Captures the reply headers so the request id can be passed on to the client.
			Map<String, Header> responseHeaders = new TreeMap<String, Header>();
			String responseString = sendRequest(requestString, backendServer, townVisible, authorizationHeader, requestUsername, requestPassword, responseHeaders);
            if (responseHeaders.containsKey(XSERVER_REQUEST_ID))
                response.addHeader(XSERVER_REQUEST_ID, responseHeaders.get(XSERVER_REQUEST_ID).getValue());
			
			mLogger.startMeasure("Parsing response from map server");
			Document document = DocumentHelper.parseText(responseString);
			t3 = System.currentTimeMillis();
			
			mLogger.startMeasure("Extracting POIs from response");
			// Points of interest are stored under the imageId only when the reply contains layer
			// objects.
			POI[] pois = extractPoisFromXMapResponse(document, imgParams);
			if(pois != null)
				storePOIs(request, imageId, pois);
			
			if(fromRPC)
			    return;

			mLogger.startMeasure("Extracting image from response");
			byte[] image = null;
			// Both a parsing failure and a missing image produce a ServletException that includes
			// the raw reply text.
			try {
	            image = getImageXMap(document, sat);
	        } catch (Exception e) {
	            throw new ServletException("Error reading image from response: " + responseString);
	        }
	        
	        if (image == null)
	            throw new ServletException("Server response contains no image: " + responseString);
	        
			// Example: 64000 bit/s is simulated as 60800, which is 7600 bytes per second, so a
			// 15200-byte image waits 15200 * 1000 / 7600 = 2000 ms. The lock on the class makes
			// threads wait their turn, so delays add up across concurrent requests.
			if (mSimulatedBitsPerSecond != 0 && image != null) {
				mLogger.startMeasure("Waiting for small bandwidth simulation");
				// only simulate one request at a time !!
				synchronized (getClass()) {  
					// simulate at 95% of the configured rate
					long simulatedBitPerSec = mSimulatedBitsPerSecond * 95 / 100; 
					long waitTime = (image.length * 1000L)/(simulatedBitPerSec / 8); 
					
					try { Thread.sleep(waitTime); } catch (Exception exc) {} // ignore
					mLogger.info("Simulated " + simulatedBitPerSec + " bit/sec for " + image.length + " bytes. (Waited " + waitTime + " millis)");
				}
			}

			t4 = System.currentTimeMillis();
			                                                                                                 
			// Set only for non-satellite images, matching the GIF request made in buildMapRequest
			// under the workaround.
			boolean forcePng = (!sat && mMapImageFormat.compareToIgnoreCase("PNG") == 0 && mPngWorkaround); 
			                                                                                                
			if(transparent) {
			    Boolean completeImageObject = (Boolean)request.getAttribute("completeImage");
			    boolean completeImage = (completeImageObject != null && completeImageObject.booleanValue());
			    
			    // A complete transparent image is written without a transparent color; otherwise
			    // the cached color of the foreground profile is made transparent.
			    if (completeImage)
                    mImageBuilder.writeImage(image, imgParams, response, null, false, null, forcePng);
                else
                    mImageBuilder.writeImage(image, imgParams, response, mImageBuilder.getTransparentColor(tmpBackendFgProfile), false, null, forcePng);
            } else {
				// Opaque images are written with the hash of the query string as a Long, so
				// identical requests pass the same value.
				mImageBuilder.writeImage(image, imgParams, response, null, true, new Long(getRequestQueryString(request).hashCode()), forcePng);
			}
			
			// The format is reported as JPG for satellite requests and the configured format
			// otherwise, along with the requested size and the byte count.
			mLogger.printMeasures("Image format: "
					+ ("true".equalsIgnoreCase(getRequestParameter(request, "sat")) ? "JPG" : mMapImageFormat)
					+ " ("
					+ getRequestParameter(request, "width")
					+ "x"
					+ getRequestParameter(request, "height")
					+ "); image size: " + image.length);
		} catch (Exception e) {
			// The measures are printed with the failure message before the exception is wrapped,
			// so timing logs also cover failed requests.
			mLogger.printMeasures(e.getMessage());
			throw new ServletException("Request to map server failed: " + e.getMessage(), e);
		}
		// d1 covers parameter handling and request building, d2 covers the map server round trip
		// including any transparent-color call and parsing, and d3 covers image extraction, the
		// optional delay and writing. RPC calls return earlier and never log this line.
		mLogger.debug("request timestamps: d1=" + (t2 - t1) + " d2=" + (t3 - t2) + " d3=" + (t4 - t3) + " total=" + (t4 - t1) + " overhead=" + (t4 - t1 - (t3 - t2)));
	}

    /**
     * Returns one POI per layer object in the reply, or null rather than an empty array when there
     * are none, so renderMap then stores nothing. Objects with a line geometry become LinePOI
     * carrying flattened coordinates; the others become plain POI objects.
     */
    private POI[] extractPoisFromXMapResponse(Document xmapResponseDoc, ImageParameters imgParams) throws InvalidXPathException {
		POI[] res = null;
		
		XPath xpath = xmapResponseDoc.createXPath("//xmap:ObjectInfos/xmap:wrappedObjects/xmap:LayerObject");
		HashMap uris = new HashMap();
		uris.put("xmap", "http://xmap.xserver.garteren.com");
		xpath.setNamespaceURIs(uris);
		List wrappedObjects = xpath.selectNodes(xmapResponseDoc);
		
		if(wrappedObjects.size() > 0) {
			res = new POI[wrappedObjects.size()];
			
			double mercWidth = imgParams.getLogicalRect().getWidth();
			double mercHeight = imgParams.getLogicalRect().getHeight();
			
			for(int i = 0; i < wrappedObjects.size(); i++) {
				Element element = (Element) wrappedObjects.get(i);
				// From LayerObject the path goes up through wrappedObjects to the ObjectInfos
				// element, whose name attribute names the layer the object belongs to.
				Element grandParent = element.getParent().getParent();
				Element e = null;
				
				// UMGEBUNGSGEOMETRIE (Referenzpunkt)
				Element point = element.element("ref").element("point");
				// The ref point is required; a missing ref or point element throws, which
				// renderMap wraps in a ServletException.
				double x = Double.parseDouble(point.attributeValue("x"));
				double y = Double.parseDouble(point.attributeValue("y"));
				
				// POI Symbol als Flexmap Resource
				int flexX = 0;
				// Both offsets stay 0 when the object carries no pixel element.
				int flexY = 0;
				
				// POI Symbol Pixelgeometrie
				Element pixel = element.element("pixel");
				// The offset is the reported pixel position minus the one computed from the
				// logical coordinates.
				if(pixel != null) {
					int px =(int) Math.round(Double.parseDouble(pixel.attributeValue("x")));
					int py =(int) Math.round(Double.parseDouble(pixel.attributeValue("y")));
					
					// Koordinaten Transformation Mercator -> Pixel:
					flexX = px - (int) Math.round((x - imgParams.getLogicalRect().getLeft()) * imgParams.getPixelRect().getWidth() / mercWidth);
					// Example: top 1000, logical height 1000, 100 pixels high and y = 800 give an
					// expected row of 20; a reported py of 22 gives flexY = 2. The y axis is
					// flipped because logical y grows upward while pixel rows grow downward.
					flexY = py - (int) Math.round((imgParams.getLogicalRect().getTop() - y ) * imgParams.getPixelRect().getHeight() / mercHeight);
				}
				
				// POI Objekt UMGEBUNGSGEOMETRIE
				e = element.element("geometry");
				// Each step may be missing, so the chain stops at the first absent element and the
				// object becomes a plain POI.
				if(e != null) e = e.element("refGeometry");
				if(e != null) e = e.element("lineString");
				if(e != null) e = e.element("wrappedPoints");
				if(e != null) {
					List linePoints = e.elements();	
					int linePointCount = linePoints.size();		
					// Coordinates are stored in pairs, x at even indexes and y at odd ones.
					double[] lineCoordinates = new double[linePointCount * 2];
					
					for(int j = 0; j < linePointCount; j++) {
						e = (Element) linePoints.get(j);
						lineCoordinates[j * 2] = Double.parseDouble(e.attributeValue("x"));
						lineCoordinates[j * 2 + 1] = Double.parseDouble(e.attributeValue("y"));
					}
					
					res[i] = new LinePOI(x, y, flexX, flexY,  element.attributeValue("descr"), grandParent.attributeValue("name"), lineCoordinates);
				} else {
					res[i] = new POI(x, y, flexX, flexY, element.attributeValue("descr"), grandParent.attributeValue("name"));
				}
			}
		}
		return res;
	}
}
