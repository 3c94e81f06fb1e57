package com.garteren.webcomponent.map.locator;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.AjaxMapsServlet;
import com.garteren.webcomponent.map.log.MapLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;

/**
* This class takes care of implementing the most basic necessary stuff.
* Each Locator keeps its config and logger, and necessary
* data is made available.
*
*/
public abstract class AbstractLocator implements Locator
{
   /**
   * URL of the locate server
   */
   protected static final String CONFIG_LOCATE_SERVER_URL                       = "locateServerURL";

   /**
   * Fallback, if main one does not work
   */
   protected static final String CONFIG_LOCATE_SERVER_URL_FALLBACK              = "locateServerURLFallback";

   /**
   * Maximum number of allocated connections
   */
   protected static final String CONFIG_LOCATE_SERVER_MAX_CONNECTIONS           = "locateServerMaxConnections";

   /**
   * Connection timeouts
   */
   protected static final String CONFIG_LOCATE_SERVER_CONNECTION_TIMEOUT        = "locateServerConnectionTimeout";
   /**
    * This is the key for the connection manager timeout, kept separate from the connection timeout
    * key above.
    */
   protected static final String CONFIG_LOCATE_SERVER_CONNECTION_MANAGER_TIMEOUT= "locateServerConnectionManagerTimeout";

   /**
    * Both fields are null until init runs. Subclasses that override init must call super.init
    * before relying on them.
    */
   protected CascadedConfig mConfig;
   protected MapLogger mLogger;

   /** {@inheritDoc} */
   @Override
   public void init( CascadedConfig config, MapLogger logger) throws Exception {
      mConfig = config;
      mLogger = logger;
   }

   /** {@inheritDoc} */
   @Override
   public void destroy() {
      // default implementation
   }

   /**
    * These static helpers pass straight to AjaxMapsServlet, so locators read request data the same
    * way the servlet does.
    */
   public static String getRequestParameter( HttpServletRequest request, String name)
   {
      return AjaxMapsServlet.getRequestParameter( request, name);
   }

   public static String getRequestQueryString( HttpServletRequest request)
   {
      return AjaxMapsServlet.getRequestQueryString( request);
   }

   /**
    * Streaming and cleanup of the HTTP client are also passed to the servlet, so locators behave
    * like the servlet's own requests.
    */
   protected void pipe( InputStream in, OutputStream out) throws IOException
   {
      AjaxMapsServlet.pipe( in, out);
   }

   protected void destroyHttpClient( HttpClient httpClient)
   {
      AjaxMapsServlet.destroyHttpClient( httpClient);
   }
}
