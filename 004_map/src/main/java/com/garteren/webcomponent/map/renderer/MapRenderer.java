package com.garteren.webcomponent.map.renderer;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.log.MapLogger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renderer interface. Each different map rendering variant must implement this 
 * interface (e.g. a WMS client). The instance is shared among all servlet
 * threads, so it must be thread-safe.
 *
 */
public interface MapRenderer
 {
   /**
    * Set configuration and logger. Typically the renderer will do initialization 
    * that needs these objects in this method.
    * 
    * @param config  Configuration.
    * @param logger The logger towards which log messages should be emitted. 
    * @throws Exception
    */
   public void init(CascadedConfig config, MapLogger logger) throws Exception;
   
   
   /**
    * End of instance. Use this method for cleanup.
    */
   public void destroy();

   
   /**
    * Renders the map for the given request. Must be thread-safe, since this 
    * will be called concurrently by different servlet threads.
    * 
    * @param  request  the image parameters that should be rendered 
    * @param  response Servlet API response on which data will be sent.
    * @throws Exception
    */
   public void renderMap(HttpServletRequest request, HttpServletResponse response) throws Exception;
 }
