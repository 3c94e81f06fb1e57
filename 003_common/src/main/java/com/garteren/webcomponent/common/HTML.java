package com.garteren.webcomponent.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTML
{
   protected HttpServletRequest _request = null;
   protected HttpServletResponse _response = null;
   protected String _servletPath = null;

   public HTML (HttpServletRequest request, HttpServletResponse response, String servletPath)
   {
      _request = request;
      _response = response;
      _servletPath = servletPath;
   }

   /**
    * Computes the URL to the desired path including the context path e.g. prepending the webapp itself.
    *
    * @param url
    * @param dontEncode do not encode the url
    */
   public String rewrite (String url, boolean dontEncode)
   {
      StringBuffer contextURL = new StringBuffer ();
      String scheme = _request.getScheme ();
      int port = _request.getServerPort ();
      contextURL.append (scheme);
      contextURL.append ("://");
      contextURL.append (_request.getServerName ());
      // Only non-default ports are added to the URL
      if ((scheme.equals ("http") && port != 80) || (scheme.equals ("https") && port != 443)) { contextURL.append (':'); contextURL.append (_request.getServerPort ()); }
      // url is appended as given, so it must start with "/" to form a valid path after the context
      // path.
      contextURL.append (_request.getContextPath ());
      contextURL.append (url);

      String contextURLString = contextURL.toString ();

      if (dontEncode) { return contextURLString; }

      // encodeURL may add a session id when cookies are not in use.
      return _response.encodeURL (contextURLString);
   }

   /**
    * Computes the URL to the desired path including the context path e.g. prepending the webapp itself.
    *
    * @param url
    */
   public String rewrite (String url) { return rewrite (url, false); }

   /**
    * Computes the URL to the desired path including the context and the servlet path.
    *
    * @param url
    * @param dontEncode do not encode the url
    */
   public String rewriteWithServletPath(String url, boolean dontEncode) { return rewrite(_servletPath + url, dontEncode); }

   /**
    * Computes the URL to the desired path including the context and the servlet path.
    *
    * @param url
    */
   public String rewriteWithServletPath(String url) { return rewriteWithServletPath(url, false); }

}
