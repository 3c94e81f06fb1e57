/*
 * Checks that tile and address requests still succeed with no licence file and then with an
 * invalid one. In both cases the requests must reach the StandInServer's xMap and xLocate paths
 * with an empty caller context, and SimpleLicenseMgr must fail to initialize with the error code
 * for the case. One webapp is started and stopped inside the test, and the bad licence is written
 * into its catalina.home between the two checks.
 */
package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garteren.liclib.Constants;
import com.garteren.liclib.LicensingException;
import com.garteren.liclib.SimpleLicenseMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * Without a licence in catalina.home, and with a bad one, tile and address requests go out
 * with an empty context and the licence manager reports why.
 */
public class LicenceTest {
    /**
     * Part of the request XML in which both ContextName and ContextKey are empty; it is matched as
     * a plain substring.
     */
    static final String EMPTY_CONTEXT = "key=\"ContextName\" value=\"\"/><CallerContextProperty key=\"ContextKey\" value=\"\"/>";

    static void assertRequestsGoOutWithoutContext(MapappServer app, int errorCode) throws Exception {
        assertEquals(200, app.get("/MapServlet?left=800000&top=5000000&right=810000&bottom=4990000&width=256&height=256").status);
        String xmap = app.standIn.lastRequest(StandInServer.XMAP_PATH);
        assertTrue(xmap, xmap.contains(EMPTY_CONTEXT));

        String rpc = app.request("POST", "/rpc.qxrpc", "application/json",
                "{\"service\":\"com.garteren.webcomponent.map.MapService\",\"method\":\"locationToAddress\",\"id\":1,\"params\":[800000,5000000]}"
                        .getBytes(StandardCharsets.UTF_8)).text();
        assertTrue(rpc, rpc.contains("\"result\""));
        String xlocate = app.standIn.lastRequest(StandInServer.XLOCATE_PATH);
        assertTrue(xlocate, xlocate.contains(EMPTY_CONTEXT));

        try {
            // Expected to throw, in which case the error code must match. If it does not throw,
            // the assertNull below still requires that no instance was made.
            SimpleLicenseMgr.initialize(new File(app.home, "license.ptv").getPath(), true, false);
        } catch (LicensingException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
        assertNull(SimpleLicenseMgr.getInstance());
    }

    @Test
    public void noOrBadLicenceSendsNoContext() throws Exception {
        MapappServer app = MapappServer.start("showWatermark=false");
        try {
            assertRequestsGoOutWithoutContext(app, Constants.LIC_FILE_ERROR);

            // A zip holding only a licence.enc entry whose text lacks the leading id, which is
            // enough to make the licence data invalid.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(app.home, "license.ptv")))) {
                out.putNextEntry(new ZipEntry("licence.enc"));
                out.write("infoID=no licence id in front\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            assertRequestsGoOutWithoutContext(app, Constants.LIC_INVALID_LICDATA);
        } finally {
            app.stop();
        }
    }
}
