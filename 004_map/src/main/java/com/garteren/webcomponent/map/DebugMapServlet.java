/*
 * The constructor replaces the inherited mLogger, so all logging goes through SystemOutMapLogger.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.map.log.SystemOutMapLogger;

/**
 * Map servlet that logs to System.out.
 */

public class DebugMapServlet extends AjaxMapsServlet {
    static final long serialVersionUID = 4711L;

    public DebugMapServlet() {
        mLogger = new SystemOutMapLogger();
    }

}
