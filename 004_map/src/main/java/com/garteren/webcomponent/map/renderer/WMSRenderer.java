/*
 * Serves map images by forwarding each request to a WMS backend. renderMap answers a conditional
 * request with 304 when the client's copy is younger than the configured expiry. Otherwise
 * buildMapRequest turns the request's rectangle and image size into a GetMap query, and
 * sendRequest resolves the backend URL, reads the whole image into memory and pipes it to the
 * response. init must run first: it reads the server URL, fallback flag, default layers and
 * expiry, and builds one pooled HttpClient that all request threads share. destroy releases that
 * client.
 */
package com.garteren.webcomponent.map.renderer;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.CoordUtil;
import com.garteren.webcomponent.map.ImageParameters;
import com.garteren.webcomponent.map.IntRectangle;
import com.garteren.webcomponent.map.Point;
import com.garteren.webcomponent.map.TimeoutHttpClient;
import com.garteren.webcomponent.map.log.MapLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

public class WMSRenderer extends AbstractMapRenderer
 {

   //------------------------------------------------------------------------------------------------------------------
   // Constants
   //------------------------------------------------------------------------------------------------------------------

   private static final String CONFIG_WMS_LAYERS = "mapLayers";

   /**
    * Used when no layers are configured under either the per-backend key or the global mapLayers
    * key.
    */
   private static final String DEFAULT_WMS_LAYERS = "xmap-local";
   /**
    * A null default means the global URL is unset, so sendRequest then depends on the fallback
    * flag.
    */
   private static final String DEFAULT_MAP_SERVER_URL_WMS = null;
   /**
    * Reached only when the fallback flag is true and no URL is configured at all.
    */
   private static final String FALLBACK_MAP_SERVER_URL_WMS = "http://localhost:50010/wms/WMS";

   /**
    * False by default, so a missing URL throws instead of quietly switching to the fallback
    * address.
    */
   private static final boolean DEFAULT_MAP_SERVER_URL_FALLBACK = false;

   /**
    * The same value caps both the total pool and the connections per host.
    */
   private static final int DEFAULT_MAX_HTTP_CONNECTIONS = 4;
   /**
    * In HttpClient a timeout of 0 means no limit, so by default connecting and waiting for a
    * pooled connection never time out.
    */
   private static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 0;
   private static final int DEFAULT_HTTP_CONNECTION_MANAGER_TIMEOUT = 0;

   /**
    * Seven days becomes 604800000 ms in init.
    */
   private static final int DEFAULT_BACKGROUND_EXPIRY_DAYS = 7;


   //------------------------------------------------------------------------------------------------------------------
   // Member Variables
   //------------------------------------------------------------------------------------------------------------------

   protected HttpClient mHttpClient = null;
   /**
    * These fields are written once in init and only read afterwards by concurrent request threads.
    */
   protected String mMapServerURL = null;
   protected boolean mMapServerURLFallback;
   protected long mBackgroundExpiryMillis;
   protected String mWMSLayers;
   
   
   //------------------------------------------------------------------------------------------------------------------
   // Protected helper methods
   //------------------------------------------------------------------------------------------------------------------

   protected String buildMapRequest (HttpServletRequest request) throws Exception
    {
      IntRectangle rc = ImageParameters.parseRectangle ( request).toInt();
      // Integer.parseInt throws NumberFormatException when width or height is missing or not
      // numeric, so a bad request fails before any backend call.
      int width = Integer.parseInt ( getRequestParameter ( request, "width"));
      int height = Integer.parseInt ( getRequestParameter ( request, "height"));

      // The rectangle's corners are paired into bottom-left and top-right points, then passed
      // through CoordUtil.mercator2GeoDecimal before they are used in the bbox.
      Point bottomLeft = new Point ( rc.getLeft(), rc.getBottom());
      Point topRight = new Point ( rc.getRight(), rc.getTop());
      bottomLeft = CoordUtil.mercator2GeoDecimal ( bottomLeft);
      topRight = CoordUtil.mercator2GeoDecimal ( topRight);

      // Looks up "mapLayers.<backendServer>" first; a null backendServer becomes the key
      // "mapLayers.null" through string concatenation and normally falls through to mWMSLayers.
      String wmsLayers = mConfig.getString ( CONFIG_WMS_LAYERS + "." + getRequestParameter ( request, "backendServer"), null);
      if (wmsLayers == null)
       {
         wmsLayers = mWMSLayers;
       }

      StringBuffer requestBuffer = new StringBuffer ();
      // The query starts with '?' and sendRequest appends it directly to the server URL, so a
      // configured URL must not already carry a query string.
      requestBuffer.append ( "?REQUEST=GetMap");
      requestBuffer.append ( "&width=").append ( width);
      requestBuffer.append ( "&height=").append ( height);
      requestBuffer.append ( "&version=1.1.1");
      requestBuffer.append ( "&layers=").append ( wmsLayers);
      // The bbox is written as minX,minY,maxX,maxY, with each converted value divided by 100000;
      // for example, 700000 is written as 7.0.
      requestBuffer.append ( "&bbox=").append ( bottomLeft.getX() / 100000.0);
      requestBuffer.append ( ',').append ( bottomLeft.getY() / 100000.0);
      requestBuffer.append ( ',').append ( topRight.getX() / 100000.0);
      requestBuffer.append ( ',').append ( topRight.getY() / 100000.0);

      return requestBuffer.toString();
    }


   //------------------------------------------------------------------------------------------------------------------
   // Implementation of MapRenderer
   //------------------------------------------------------------------------------------------------------------------

   
   public void init(CascadedConfig config, MapLogger logger) throws Exception
    {
      // Runs first so that mConfig is set before any of the reads below.
      super.init(config, logger);
      
      mMapServerURL = mConfig.getString(CONFIG_MAP_SERVER_URL, DEFAULT_MAP_SERVER_URL_WMS);
      mMapServerURLFallback = mConfig.getBoolean ( CONFIG_MAP_SERVER_URL_FALLBACK, DEFAULT_MAP_SERVER_URL_FALLBACK);

      // create client for backend connections
      MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
      int maxHttpConnections = mConfig.getInt ( CONFIG_MAX_HTTP_CONNECTIONS, DEFAULT_MAX_HTTP_CONNECTIONS);
      int httpConnectionTimeout = mConfig.getInt ( CONFIG_HTTP_CONNECTION_TIMEOUT, DEFAULT_HTTP_CONNECTION_TIMEOUT);
      int httpConnectionManagerTimeout = mConfig.getInt ( CONFIG_HTTP_CONNECTION_MANAGER_TIMEOUT, DEFAULT_HTTP_CONNECTION_MANAGER_TIMEOUT);
      // With both limits equal, a single backend host can use every pooled connection; the default
      // is 4.
      connectionManager.getParams().setMaxTotalConnections ( maxHttpConnections);
      connectionManager.getParams().setDefaultMaxConnectionsPerHost ( maxHttpConnections);
      connectionManager.getParams().setConnectionTimeout ( httpConnectionTimeout);
      // Every request thread shares this one client, whose pool is the multi-threaded connection
      // manager configured above.
      mHttpClient = new TimeoutHttpClient ( connectionManager, mConfig);
      // This is how long a thread waits for a free pooled connection; the default of 0 waits
      // indefinitely.
      mHttpClient.getParams().setConnectionManagerTimeout ( httpConnectionManagerTimeout);
      
      // The 1000L forces long arithmetic, so large day counts don't overflow int: 7 days gives
      // 1000 × 86400 × 7 = 604800000 ms.
      mBackgroundExpiryMillis = 1000L * ( 24 * 3600) * mConfig.getInt ( CONFIG_BACKGROUND_EXPIRY_DAYS, DEFAULT_BACKGROUND_EXPIRY_DAYS);
      
      mWMSLayers = mConfig.getString(CONFIG_WMS_LAYERS, DEFAULT_WMS_LAYERS);
    }
   
   
   public void destroy()
    {
     destroyHttpClient ( mHttpClient);
    }
   

   //------------------------------------------------------------------------------------------------------------------
   // Request handling
   //------------------------------------------------------------------------------------------------------------------

   protected byte[] sendRequest ( String request, String backendServer) throws IOException
    {
      // The URL is resolved in this order: per-backend key, global mapServerURL, then the fallback
      // constant, with the fallback flag deciding whether each gap is an error.
      String mapServerURL = null;
      
      if (backendServer != null)
       {
         // Looks up "mapServerURL.<backendServer>".
         mapServerURL = mConfig.getString ( CONFIG_MAP_SERVER_URL + '.' + backendServer, null);
         if (mapServerURL == null)
          {
            // When the fallback flag is true, a missing per-backend URL continues on to the global
            // URL; for example, backend "b2" with no URL and no global URL ends at the fallback
            // constant.
            if (!mMapServerURLFallback) 
             {
               throw new IllegalStateException ( "No map server URL found for backend "
                                               + backendServer + " (and "
                                               + CONFIG_MAP_SERVER_URL_FALLBACK + " is false)");
             }
          }
       }
      
      // Reached when no backend was given, or when fallback is allowed and the backend had no URL
      // of its own.
      if (mapServerURL == null)
       {
         mapServerURL = mMapServerURL;
         if (mapServerURL == null)
          {
            if ( !mMapServerURLFallback)
             {
               throw new IllegalStateException (
                   "No map server URL configured (and " + CONFIG_MAP_SERVER_URL_FALLBACK
                       + " is false)");
             }
            mapServerURL = FALLBACK_MAP_SERVER_URL_WMS;
          }
       }

      GetMethod getMethod = new GetMethod ( mapServerURL + request);
      try
       {
         mHttpClient.executeMethod ( getMethod);
         InputStream responseStream = getMethod.getResponseBodyAsStream();
         // The whole response body is buffered in memory, starting at 10 KB and growing as needed,
         // and is returned only after it has been fully read.
         ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream ( 10 * 1024);
         pipe ( responseStream, byteBuffer);
         responseStream.close();
         return byteBuffer.toByteArray();
       }
      finally
       {
         // Returns the connection to the pool on every path, including exceptions, so the pool of
         // maxHttpConnections isn't drained.
         getMethod.releaseConnection();
       }
    }


   public void renderMap(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
      mLogger.startMeasure ( "Setting cache headers");
      // Cache headers are set before the conditional check, so a 304 reply carries them too.
      setCacheHeaders ( response, mBackgroundExpiryMillis);
      long modifiedSinceDiff = getModifiedSinceDiff ( request);
      // -1 skips the shortcut; with the 7-day default, a copy 2 days old (172800000 ms) gets 304,
      // while one 8 days old is fetched again.
      if (modifiedSinceDiff != -1 && modifiedSinceDiff < mBackgroundExpiryMillis)
       {
         mLogger.printMeasures ( "If-Modified-Since request - sending 'use local copy'");
         response.setStatus ( HttpServletResponse.SC_NOT_MODIFIED);
         return;
       }

      String requestString = buildMapRequest ( request);
      // backendServer may be null, in which case sendRequest goes straight to the global URL.
      byte[] image = sendRequest ( requestString, getRequestParameter ( request, "backendServer"));
      // The image is fully buffered before copying starts, so a failed backend fetch throws before
      // anything is written to the response.
      pipe ( new ByteArrayInputStream ( image), response.getOutputStream());
    }

 }
