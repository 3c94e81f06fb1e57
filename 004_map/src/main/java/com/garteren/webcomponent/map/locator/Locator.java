package com.garteren.webcomponent.map.locator;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.log.MapLogger;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for locator classes. The Locator is responsible for
 * giving the address to a point.
 */
public interface Locator 
{
   /**
    * Initialization time, one-time
    *@param config where to get config keys
    *@param logger the map logger
    */
   void init( CascadedConfig config, MapLogger logger) throws Exception;

   /**
    * Destruction time, one-time
    */
   void destroy();

   /**
    * Analyzes the location around        
    * @param request to use for getting request parameters
    * @param xLoc x coordinate / longitude
    * @param yLoc y coordinate / latitude
    * @return the address data for the location
    * @throws Exception if not successful
    */
   HashMap locationToAddress( HttpServletRequest request, double xLoc, double yLoc) throws Exception;
}
