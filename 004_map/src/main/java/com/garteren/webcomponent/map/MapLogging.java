package com.garteren.webcomponent.map;

import com.garteren.webcomponent.map.log.MapLogger;

/**
 * Simple interface for objects which do some logging.
 */
public interface MapLogging {
    /**
     * Set the logger for this object.
     */
    void setMapLogger(MapLogger logger); 
}
