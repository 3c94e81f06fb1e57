package com.garteren.webcomponent.map.authentication;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.log.MapLogger;

import javax.servlet.http.HttpServletRequest;

/**
* Interface for authentication classes.
*/
public interface Authenticator 
{  
   /**
   * Initialization time, one-time 
   * @param config where to get config keys
   * @param logger the map logger
   */
   void init( CascadedConfig config, MapLogger logger) throws Exception;
   
   /**
   * Destruction time, one-time 
   */
   void destroy();
 
   /**
   * Authentication time, calling several times
   * @param request the incoming request
   * @throws Exception if not authorized to call the servlet
   */
   void authenticate( HttpServletRequest request) throws Exception;
}
