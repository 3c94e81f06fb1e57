/*
 * Reads a key prefixed with "vectormaps." from the cascaded config held in the servlet context,
 * returning null when the key is absent.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class VectorMapsConfigProvider {
	public String getConfigString(String key, ServletContext ctx, ServletConfig cg) {
		CascadedConfig c = (CascadedConfig)ctx.getAttribute("_ptv_map_cascadedConfig");
		return c.getString("vectormaps." + key, null);
	}
}
