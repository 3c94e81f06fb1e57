/*
 * Writes each message to standard output with its level name in front, and filters nothing by
 * level.
 */
package com.garteren.webcomponent.map.log;

/**
 * Log that prints every message to System.out
 */
public class SystemOutMapLogger extends MapLogger {

    /** {@inheritDoc} */
    public void debug(String msg) {
        System.out.println("DEBUG: " + msg);
    }

    /** {@inheritDoc} */
    public void info(String msg) {
        System.out.println("INFO: " + msg);
    }

    /** {@inheritDoc} */
    public void warn(String msg) {
        System.out.println("WARN: " + msg);
    }

    /** {@inheritDoc} */
    public void error(String msg) {
        System.out.println("ERROR: " + msg);
    }

    /** {@inheritDoc} */
    public void error(String msg, Exception ex) {
        System.out.println("ERROR: " + msg);
        // The stack trace goes to the same stream, so it follows its ERROR line.
        ex.printStackTrace(System.out);
    }
}
