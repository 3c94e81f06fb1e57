/*
 * Chooses which authentication filter to use on the first request, from "authfile.path" and
 * "authdb.driver" in the shared config. After that it forwards every request to the chosen
 * delegate, or straight down the chain when none is configured.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Delegates authentication to a file or database lookup filter, depending on
 * the configuration. Without either, requests pass unchecked.
 */

public class AuthenticationFilter implements Filter {

    /**
     * This stays null when neither key is set, which turns authentication off.
     */
    private AbstractAuthenticationFilter mFilter = null;

    private FilterConfig mFilterConfig;

    private boolean mInitialized = false;

    /**
     * Only stores the config. The choice is deferred to the first request, when the servlet
     * context attribute is expected to be present.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        synchronized (this) {
            mFilterConfig = filterConfig;
        }
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
            ServletException {
        AbstractAuthenticationFilter filter = null;
        synchronized (this) {
            // If both keys are set, the exception leaves mInitialized false, so every later
            // request fails the same way until the config changes.
            if (!mInitialized) {
                CascadedConfig config = (CascadedConfig) mFilterConfig.getServletContext().getAttribute(
                        "_ptv_map_cascadedConfig");

                String filePath = config.getString("authfile.path", null);
                String dbDriver = config.getString("authdb.driver", null);

                if (filePath != null && dbDriver != null) {
                    throw new ServletException("Configuration error: Specify authfile.path or authdb.driver, "
                            + "but not both");
                } else if (filePath != null) {
                    mFilter = new FileLookupAuthenticationFilter();
                } else if (dbDriver != null) {
                    mFilter = new DbLookupAuthenticationFilter();
                } else {
                    System.err.println("WARNING: No db driver or file configured for authentication");
                    System.err.println("WARNING: Authentication will be disabled");
                }
                if (mFilter != null) {
                    // The delegate's init only stores the config. Its own lazyInit runs on its
                    // first doFilter.
                    mFilter.init(mFilterConfig);
                }
                mInitialized = true;
            }
            // The delegate is copied under the lock and called outside it, so concurrent requests
            // are not serialized here.
            filter = mFilter;
        }
        if (filter != null) {
            filter.doFilter(req, resp, chain);
        } else {
            chain.doFilter(req, resp);
        }
    }

    public void destroy() {
        synchronized (this) {
            if (mFilter != null) {
                mFilter.destroy();
            }
        }
    }
}
