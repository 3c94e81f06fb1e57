package com.garteren.webcomponent.map.authentication;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.AjaxMapsServlet;
import com.garteren.webcomponent.map.log.MapLogger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;

/**
* This class takes care of implementing the most basic necessary stuff.
* Each Authenticator keeps its config and logger, and request data
* is made available through static helpers.
*
*/
public abstract class AbstractAuthenticator implements Authenticator
{
   /**
    * Both fields are null until init runs. Subclasses that override init must call super.init
    * before relying on them.
    */
   protected CascadedConfig mConfig;
   protected MapLogger mLogger;

   /** {@inheritDoc} */
   @Override
   public void init(CascadedConfig config, MapLogger logger) throws Exception {
      mConfig = config;
      mLogger = logger;
   }
   
   /** {@inheritDoc} */
   @Override
   public void destroy() {
      // default implementation
   }

   /**
    * These static helpers pass straight to AjaxMapsServlet, so authenticators read request data
    * the same way the servlet does.
    */
   public static String getRequestParameter( HttpServletRequest request, String name)
   {
      return AjaxMapsServlet.getRequestParameter( request, name);
   }

   public static String getRequestQueryString( HttpServletRequest request)
   {
      return AjaxMapsServlet.getRequestQueryString( request);
   }

   protected void destroyHttpClient(HttpClient httpClient)
   {
      AjaxMapsServlet.destroyHttpClient( httpClient);
   }
}
