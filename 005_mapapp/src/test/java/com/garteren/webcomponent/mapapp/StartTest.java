package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The webapp starts from its web.xml with the sample config. */
public class StartTest {
    static MapappServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = MapappServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void startsAndServesCopyrightAndMapSettings() throws Exception {
        assertTrue(app.context.isAvailable());
        assertTrue(app.context.getUnavailableException() == null);

        MapappServer.Answer copyright = app.get("/MapServlet?special=copyright");
        assertEquals(200, copyright.status);
        assertEquals("image/png", copyright.contentType);

        MapappServer.Answer map = app.get("/webcomponent/script/com/garteren/webcomponent/map/Map");
        assertEquals(200, map.status);
        // endsWith needs the exact spelling and order of all six assignments, so an added or
        // reordered setting fails here; the full script text is the failure message.
        assertTrue(map.text(), map.text().trim().endsWith("com.garteren.webcomponent.map.Map.SETTINGS_OK=true;"
                + "com.garteren.webcomponent.map.Map.MAP_VERSION=\"sample\";"
                + "com.garteren.webcomponent.map.Map.STATIC_SERVER=null;"
                + "com.garteren.webcomponent.map.Map.ADDRESS_LOOKUP_ENABLED=true;"
                + "com.garteren.webcomponent.map.Map.MAP_API_VERSION=\"1.0\";"
                + "com.garteren.webcomponent.map.Map.STATELESS_MODE=false;"));
    }
}
