/**
 * Map of the map API. The server appends the settings of this webapp to this script, as
 * assignments to com.garteren.webcomponent.map.Map.
 */
if (!window.com) window.com = {};
if (!window.com.garteren) window.com.garteren = {};
if (!window.com.garteren.webcomponent) window.com.garteren.webcomponent = {};
if (!window.com.garteren.webcomponent.map) window.com.garteren.webcomponent.map = {};
if (!window.com.garteren.webcomponent.map.Map) window.com.garteren.webcomponent.map.Map = {};
