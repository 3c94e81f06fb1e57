/*
 * Sends the map logger's debug, info, warn and error calls to one shared java.util.logging logger
 * named com.garteren.webcomponent.map. The level and output of all messages therefore follow that
 * logger's configuration.
 */
package com.garteren.webcomponent.map.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log that uses Java Logging Utilities (java.util.logging)
 */
public class JavaLoggingMapLogger extends MapLogger {

    //--------------------------------------------------------------------------
    // Protected variable directives
    //--------------------------------------------------------------------------

    /** Logger instance */
    protected static Logger mLogger = Logger.getLogger("com.garteren.webcomponent.map");

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    /** {@inheritDoc} */
    public void debug(String msg) {
        // Debug maps to FINE, which the default java.util.logging level of INFO does not print.
        mLogger.fine(msg);
    }

    /** {@inheritDoc} */
    public void info(String msg) {
        mLogger.info(msg);
    }

    /** {@inheritDoc} */
    public void warn(String msg) {
        mLogger.warning(msg);
    }

    /** {@inheritDoc} */
    public void error(String msg) {
        mLogger.severe(msg);
    }

    /** {@inheritDoc} */
    public void error(String msg, Exception ex) {
        // The superclass logs this as a warning and drops the exception, but here it goes in at
        // SEVERE so its stack trace is recorded.
        mLogger.log(Level.SEVERE, msg, ex);
    }
}
