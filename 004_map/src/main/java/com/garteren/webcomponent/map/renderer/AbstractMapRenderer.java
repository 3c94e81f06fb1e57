/*
 * Shared base for map renderers. It keeps the configuration and logger passed to init, and it can
 * run a background daemon thread that periodically closes idle backend HTTP connections.
 * Subclasses call init before reading settings, so that mConfig and mLogger are set. They may
 * start the watchdog with their connection manager, and destroy stops it. Every helper here except
 * createJavaScriptString delegates directly to static methods of AjaxMapsServlet.
 */
package com.garteren.webcomponent.map.renderer;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.AjaxMapsServlet;
import com.garteren.webcomponent.map.POI;
import com.garteren.webcomponent.map.log.MapLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;

public abstract class AbstractMapRenderer implements MapRenderer
 {

   //------------------------------------------------------------------------------------------------------------------
   // Constants
   //------------------------------------------------------------------------------------------------------------------

   protected static final String CONFIG_MAP_SERVER_URL = "mapServerURL";
   /**
    * These are keys looked up in the CascadedConfig; WMSRenderer also appends '.' plus a backend
    * name to some of them to read per-backend values.
    */
   protected static final String CONFIG_MAP_SERVER_URL_FALLBACK = "mapServerURLFallback";
   protected static final String CONFIG_MAX_HTTP_CONNECTIONS = "maxHttpConnections";
   protected static final String CONFIG_HTTP_CONNECTION_TIMEOUT = "httpConnectionTimeout";
   protected static final String CONFIG_HTTP_CONNECTION_MANAGER_TIMEOUT = "httpConnectionManagerTimeout";
   protected static final String CONFIG_BACKGROUND_EXPIRY_DAYS = "background.expiry.days";
   protected static final String CONFIG_HTTP_USE_10 = "useHttp10";
   protected static final String CONFIG_HTTP_MAX_IDLE_TIME = "maxHttpIdleTime";
   
   protected static final boolean DEFAULT_HTTP_USE_10 = false;
   protected static final int DEFAULT_HTTP_MAX_IDLE_TIME = -1;

   
   //------------------------------------------------------------------------------------------------------------------
   // Member Variables
   //------------------------------------------------------------------------------------------------------------------

   protected CascadedConfig mConfig;
   /**
    * Set in init; the watchdog thread also logs its start and halt through it, so init must run
    * before a watchdog is started.
    */
   protected MapLogger mLogger;

   
   //------------------------------------------------------------------------------------------------------------------
   // Helper class: HTTP connection timeout support
   //------------------------------------------------------------------------------------------------------------------
   
   private class HttpIdleConnectionWatchdog implements Runnable
    {
      /**
       * Captures the connection manager to sweep and the idle limit in milliseconds, which is used
       * both as the close threshold and, halved, as the sweep interval.
       */
      public HttpIdleConnectionWatchdog(HttpConnectionManager connMgr, long maxIdleTime)
       {
         this.connMgr = connMgr;
         this.maxIdleTime = maxIdleTime;
       }

      /**
       * This only raises the flag and does not interrupt the thread, so the thread finishes its
       * current sleep (up to half the idle time) and one more sweep before it leaves the loop.
       */
      public void stopWatchdog()
       {
         endThread = true;
       }
      
      public void run()
       {
         mLogger.info ( "Starting backend connection observer...");
         try
          {
            while (!endThread)
             {
               try
                {
                  // Sweeping every half idle period limits how long an idle connection lingers:
                  // with 60000 ms, sweeps run every 30000 ms, so a connection is closed about
                  // 90000 ms after its last use at the latest.
                  Thread.sleep ( maxIdleTime / 2);
                }
               catch ( InterruptedException ie)
                {
                  // may happen - but does not matter here
                }
               
               // Runs even after an interrupted sleep, because an interrupt only shortens the
               // wait; it closes pooled connections that have been idle longer than maxIdleTime.
               connMgr.closeIdleConnections ( maxIdleTime);
             }
          }
         finally
          {
            // The halt is logged even if a sweep throws a runtime exception and ends the thread.
            mLogger.info ( "backend connection observer halted");
          }
         // Drops the manager reference once the loop ends normally.
         connMgr = null;
       }
      
      private HttpConnectionManager connMgr;
      private long maxIdleTime;
      /**
       * Volatile, so that a flag set by the stopping thread is seen by the watchdog thread's loop
       * check.
       */
      private volatile boolean endThread = false;
    }
   
   /**
    * Holds the most recently started watchdog; stopConnectionWatchDog reaches only this one.
    */
   private HttpIdleConnectionWatchdog mHttpConnectionWatchdog = null;
   
   
   //------------------------------------------------------------------------------------------------------------------
   // Implementation of MapRenderer
   //------------------------------------------------------------------------------------------------------------------

   public void init(CascadedConfig config, MapLogger logger) throws Exception
    {
      // Subclasses call super.init first, so that these fields are set before they read any
      // settings.
      mConfig = config;
      mLogger = logger;
    }
   
   protected void startConnectionWatchDog ( HttpConnectionManager connMgr, long maxIdleTime)
    {
      mHttpConnectionWatchdog = new HttpIdleConnectionWatchdog ( connMgr, maxIdleTime);
      // The daemon flag keeps this thread from holding the JVM open at shutdown; the name
      // identifies it in thread dumps.
      Thread t = new Thread ( mHttpConnectionWatchdog, "httpIdleConnectionCheck");
      t.setDaemon ( true);
      t.start();
    }
   
   protected void stopConnectionWatchDog()
    {
      // The null check makes stopping repeatable: a second call, or a call without a prior start,
      // does nothing.
      if (mHttpConnectionWatchdog != null)
       {
         mHttpConnectionWatchdog.stopWatchdog();
         mHttpConnectionWatchdog = null;
       }
    }
   
   public void destroy()
    {
      // The default destroy only stops the watchdog, so a subclass that overrides destroy and
      // started a watchdog must call this or stopConnectionWatchDog itself.
      stopConnectionWatchDog();
    }
   
   
   //------------------------------------------------------------------------------------------------------------------
   // Utility methods
   //------------------------------------------------------------------------------------------------------------------

   public static String getRequestParameter(HttpServletRequest request, String name)
    {
      // Static, so code without a renderer instance can read parameters the same way the servlet
      // does.
      return AjaxMapsServlet.getRequestParameter(request, name);
    }

   public static String getRequestQueryString(HttpServletRequest request)
    {
      return AjaxMapsServlet.getRequestQueryString(request);
    }
   
   /**
    * Builds a double-quoted JavaScript string literal from text, escaping quotes, backslashes,
    * common control characters and every non-printable or non-ASCII character.
    */
   protected String createJavaScriptString(String text)
    {
      // Null yields the bare keyword null, not the quoted text "null".
      if (text == null)
       {
         return "null";
       }
      
      int textLength = text.length();
      // The capacity is the text length plus two for the surrounding quotes, which is exact when
      // nothing needs escaping.
      StringBuffer retVal = new StringBuffer (textLength + 2);
      retVal.append ( '"');
      for (int i = 0; i < textLength; ++i)
       {
         char c = text.charAt ( i);
         switch (c)
          {
            case '\n':
              retVal.append ( "\\n");
              break;
            case '\r':
              retVal.append ( "\\r");
              break;
            case '\\':
              retVal.append ( "\\\\");
              break;
            // Single quotes are escaped as well, so the output can also be placed between single
            // quotes.
            case '\'':
              retVal.append ( "\\'");
              break;
            case '"':
              retVal.append ( "\\\"");
              break;
            case '\t':
              retVal.append ( "\\t");
              break;
            default:
              if (c < 32 || c > 126)
               {
                 retVal.append ( "\\u");
                 // A char is at most 0xFFFF, so the hex form has one to four digits and the
                 // padding count never goes negative; a character outside the BMP arrives as two
                 // surrogate chars, each escaped on its own.
                 String hex = Integer.toHexString ( c);
                 int hexLength = hex.length();
                 for (int j = 0; j < 4 - hexLength; ++j)
                  {
                    retVal.append ( '0');
                  }
                 retVal.append ( hex.toUpperCase());
               }
              else
               {
                 retVal.append ( c);
               }
          }
       }
      retVal.append ( '"');
      return retVal.toString();
    }

   protected void setNoCacheHeaders(HttpServletResponse response)
    {
      AjaxMapsServlet.setNoCacheHeaders(response);
    }

   /**
    * WMSRenderer passes the expiry in milliseconds as the time to live.
    */
   protected void setCacheHeaders(HttpServletResponse response, long timeToLive)
    {
      AjaxMapsServlet.setCacheHeaders(response, timeToLive);
    }
   
   /**
    * Callers in WMSRenderer treat -1 as meaning there is no usable If-Modified-Since value.
    */
   protected long getModifiedSinceDiff(HttpServletRequest request)
    {
      return AjaxMapsServlet.getModifiedSinceDiff(request);
    }

   /**
    * Delegates storing the points of interest for the given image id to the servlet.
    */
   protected void storePOIs ( HttpServletRequest request, String imageId, POI[] pois)
    {
      AjaxMapsServlet.storePOIs(request, imageId, pois);
    }
   
   public String getRegisteredSmoBase64Encoded ( HttpSession session, String smoId) throws Exception
    {
      return AjaxMapsServlet.getRegisteredSmoBase64Encoded(session, smoId);
    }
   
   /**
    * Copies the input stream to the output stream through the servlet's helper; the streams are
    * not closed here.
    */
   protected void pipe(InputStream in, OutputStream out) throws IOException
    {
      AjaxMapsServlet.pipe(in, out);
    }
   
   /**
    * Renderers release their HTTP client through this from destroy.
    */
   protected void destroyHttpClient(HttpClient httpClient)
    {
      AjaxMapsServlet.destroyHttpClient(httpClient);
    }

 }
