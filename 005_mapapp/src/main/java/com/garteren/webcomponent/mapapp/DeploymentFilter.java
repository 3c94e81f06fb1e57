package com.garteren.webcomponent.mapapp;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.AjaxMapsServlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP filter for the Web application.
 * 
 * If the configuration value "deployMode" is <code>true</code>, then it passes only
 * requests that are needed in a "live" or "deploy" environment.
 *
 * HTTP sessions can be avoided by the configuration value "statelessMode".
 */
public class DeploymentFilter implements Filter {

    private FilterConfig mFilterConfig;
    private boolean mInitialized = false;
    private boolean mFilterActive = false;
    private boolean mStatelessMode = false;

    /**
     * Only keeps the config; settings are read lazily on the first request, when the context
     * attribute holding the cascaded config is expected to exist.
     */
    public void init(final FilterConfig filterConfig) throws ServletException {
        mFilterConfig = filterConfig;
    }

    public void destroy() {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

        // Lock makes the one-time settings load happen once and publishes the flags to other
        // request threads; the flags are only read outside it.
        synchronized (this) {
            if (!mInitialized) {
                mInitialized = true;

                CascadedConfig config = (CascadedConfig) mFilterConfig.getServletContext().getAttribute("_ptv_map_cascadedConfig");
                mFilterActive = config.getBoolean("deployMode", false);
                mStatelessMode = config.getBoolean("statelessMode", AjaxMapsServlet.DEFAULT_STATELESS_MODE);
            }
        }

        // With deployMode off, every request passes and is only subject to the stateless cleanup
        // below.
        boolean pass = true; // always true, if filter is not active
        if (mFilterActive) {
            pass = false;
            // request.getServletPath() is not null, ensured by container

            String servletPath = ((HttpServletRequest) request).getServletPath();
            // Leading and trailing slashes are added so that "webcomponent", "/webcomponent" and
            // "/webcomponent/" all match the same path.
            if (!servletPath.startsWith("/")) {
                servletPath = "/" + servletPath;
            }

            // normalize to a trailing slash and remember whether it was missing
            boolean trailingSlashAdded = false;
            if (!servletPath.endsWith("/")) {
                servletPath = servletPath + "/";
                trailingSlashAdded = true;
            }

            if (servletPath.equals("/webcomponent/")) {
                String pathInfo = ((HttpServletRequest) request).getPathInfo(); // decoded, without request query and leading servlet path
                if (pathInfo == null) {
                    pathInfo = "/";
                } else if (!pathInfo.startsWith("/")) {
                    pathInfo = "/" + pathInfo;
                }
                if (pathInfo.startsWith("/script/")) {
                    // passing all files directly in /script/ and everything below /script/qooxdoo/
                    if (pathInfo.startsWith("/script/qooxdoo/")) {
                        pass = true;
                    } else if (pathInfo.indexOf("/", 8) == -1 && pathInfo.indexOf("\\", 8) == -1) {
                        pass = true;
                    }
                } else if (pathInfo.startsWith("/img/") || pathInfo.startsWith("/swf/")) {
                    pass = true;
                }

            } else if (servletPath.equals("/MapServlet/") || (servletPath.endsWith(".qxrpc/") && trailingSlashAdded)) {
                // passing Qx RPC requests and requests to /MapServlet/
                pass = true;

            } else if (servletPath.equals("/vectormaps/")) {
                // passing vector map requests
                pass = true;
            }
        }

        // Rejected requests get 404, so blocked resources look absent rather than forbidden.
        if (pass) {
            chain.doFilter(request, response);

            // invalidate any session existing after the request
            if (mStatelessMode) {
                // getSession(false) avoids creating a session just to invalidate it.
                HttpSession session = ((HttpServletRequest) request).getSession(false);
                if (session != null) {
                    session.invalidate();
                }
            }
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
