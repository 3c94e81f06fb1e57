/*
 * Starts one webapp for the whole class with deployMode and statelessMode on and an extra
 * configFile line. It then checks, by HTTP status alone, which paths the DeploymentFilter lets
 * through and that a stateless session keeps nothing posted into it. It also checks the order in
 * which CascadedConfig looks a key up. Every test uses the same MapappServer, which resends the
 * session cookie it last received, so requests of one test can carry a cookie set during another.
 */
package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garteren.webcomponent.common.CascadedConfig;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The DeploymentFilter of web.xml in deployMode and statelessMode. */
public class DeploymentTest {
    /**
     * Set once in start before any test runs and stopped once after all of them.
     */
    static MapappServer app;

    @BeforeClass
    public static void start() throws Exception {
        // MapappServer appends these lines to the sample config, so the configFile value here is
        // the one the last test expects to win over web.xml.
        app = MapappServer.start("deployMode=true", "statelessMode=true", "configFile=from the file");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     * Keeps only the status of a GET; the body is read by MapappServer and dropped here.
     */
    static int status(String path) throws Exception {
        return app.get(path).status;
    }

    @Test
    public void deployModePassesLivePathsOnlyAndStatelessModeDropsTheSession() throws Exception {
        // Live paths: a script resource, a special MapServlet request and a vectormaps file all
        // get 200 from their servlets.
        assertEquals(200, status("/webcomponent/script/map-version.txt"));
        assertEquals(200, status("/MapServlet?special=copyright"));
        assertEquals(200, status("/vectormaps/styles.json"));
        MapappServer.Answer rpc = app.request("POST", "/rpc.qxrpc", "application/json",
                "{\"service\":\"com.garteren.webcomponent.map.MapService\",\"method\":\"getMapVersion\",\"id\":1,\"params\":[]}"
                        .getBytes(StandardCharsets.UTF_8));
        // Requiring a result member shows the POST went through to the service and came back as an
        // RPC answer.
        assertTrue(rpc.text(), rpc.text().contains("\"result\""));

        // Single script classes, js resources, AddAlphaServlet and DebugMapServlet are all
        // expected to stop at 404 in deploy mode.
        assertEquals(404, status("/webcomponent/script/com/garteren/webcomponent/map/Map"));
        assertEquals(404, status("/webcomponent/js/com/garteren/webcomponent/common/OO"));
        assertEquals(404, status("/AddAlphaServlet?url=/MapServlet&tc=ffffff"));
        assertEquals(404, status("/DebugMapServlet?special=copyright"));

        // what is posted into the session is gone with it
        app.request("POST", "/MapServlet?special=fromflash", "application/octet-stream", new byte[] { 1, 2, 3 });
        // The GET that would return the posted bytes gets 500 here, whereas ImageRequestTest,
        // without statelessMode, gets them back with 200.
        assertEquals(500, status("/MapServlet?special=fromflash"));
    }

    @Test
    public void deployModePathRules() throws Exception {
        // reaching the servlet (its own answer for a missing resource) rather than the 404 of the filter
        assertNotEquals(404, status("/webcomponent/script/qooxdoo/a/b/missing.js"));
        assertNotEquals(404, status("/webcomponent/img/missing"));
        assertNotEquals(404, status("/webcomponent/swf/missing"));
        // The path form of the special request passes just like the query form above.
        assertEquals(200, status("/MapServlet/special_copyright"));
        assertEquals(200, status("/vectormaps/symbols/shield.png"));

        // Refused: an unknown subfolder of script, a script path under import, a folder that only
        // starts with img, the bare prefix and the root.
        assertEquals(404, status("/webcomponent/script/sub/missing.js"));
        assertEquals(404, status("/webcomponent/import/script/map-version.txt"));
        assertEquals(404, status("/webcomponent/imgx/missing"));
        assertEquals(404, status("/webcomponent"));
        assertEquals(404, status("/"));
    }

    @Test
    public void configComesFromFileThenContextParamThenDefault() throws Exception {
        // The webapp stores its CascadedConfig as this servlet context attribute; the cast fails
        // if anything else is stored under that name.
        CascadedConfig config = (CascadedConfig) app.context.getServletContext().getAttribute("_ptv_map_cascadedConfig");
        assertEquals("sample", config.getString("mapVersion", "default"));
        // the file wins over web.xml's context-param
        assertEquals("from the file", config.getString("configFile", "default"));
        // Set after startup yet found by the next lookup, so the test relies on context parameters
        // being read when getString is called.
        app.context.setInitParameter("onlyInContext", "from the context");
        assertEquals("from the context", config.getString("onlyInContext", "default"));
        // A key in neither source falls back to the default argument.
        assertEquals("default", config.getString("nowhere", "default"));
    }
}
