/*
 * Resolves a named configuration string by reading the matching init parameter from the given
 * servlet config.
 */
package com.garteren.vectormaps;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class DefaultConfigProvider {
    public String getConfigString(final String name, ServletContext context, ServletConfig servletConfig) {
        return servletConfig.getInitParameter(name);
    }
}
