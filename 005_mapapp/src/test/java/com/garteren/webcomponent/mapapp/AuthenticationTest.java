/*
 * Starts the map application with different authentication settings and checks which user id each
 * request carries to xMap and xLocate; tileUser turns a tile request into that user id, or null
 * when the filter stopped it, and each test stops its server in finally.
 */
package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * The AuthenticationFilter of web.xml with a token file and with a JDBC database, and the
 * DbLookupAuthenticator. A token is "token$referrerHost$ajaxHost"; the user id it gives is the
 * request attribute userid, which xmap.log1 / xlocate.log1 put into the caller context.
 */
public class AuthenticationTest {
    /**
     * A 256-pixel tile over a fixed box; tests append further parameters with &.
     */
    static final String TILE = "/MapServlet?left=800000&top=5000000&right=810000&bottom=4990000&width=256&height=256";
    static final String VECTOR_TILE = "/vectormaps/tok_%s/tile/0/0/0";
    /**
     * Makes xMap and xLocate requests carry the request's user id in log1, which tileUser and the
     * database test read back; the watermark is turned off.
     */
    static final String[] LOG_USER = { "xmap.log1=${request.userid}", "xlocate.log1=${request.userid}",
            "showWatermark=false" };

    static MapappServer startWith(String... lines) throws Exception {
        String[] all = new String[LOG_USER.length + lines.length];
        System.arraycopy(LOG_USER, 0, all, 0, LOG_USER.length);
        System.arraycopy(lines, 0, all, LOG_USER.length, lines.length);
        return MapappServer.start(all);
    }

    /**
     * Each line maps token;host to a user id; the file lives in the server's home, where
     * authfile.path points.
     */
    static void writeTokens(MapappServer app, String text) throws Exception {
        Files.write(new File(app.home, "conf/tokens.properties").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The user id the last tile request sent to xMap, or null if the request did not reach xMap. */
    static String tileUser(MapappServer app, String query) throws Exception {
        // An unchanged request count means the filter stopped the tile before xMap, and such an
        // answer has an empty body.
        int before = app.standIn.requestCount(StandInServer.XMAP_PATH);
        MapappServer.Answer a = app.get(TILE + query);
        if (app.standIn.requestCount(StandInServer.XMAP_PATH) == before) {
            assertEquals(0, a.body.length);
            return null;
        }
        assertEquals(200, a.status);
        String xmap = app.standIn.lastRequest(StandInServer.XMAP_PATH);
        // (?s) lets .* cross line breaks, and the greedy leading .* leaves only the value of the
        // last log1 attribute.
        return xmap.replaceAll("(?s).*log1=\"([^\"]*)\".*", "$1");
    }

    /**
     * Posts a JSON-RPC call to the MapService with id 1 and the given raw parameter list; the
     * query carries the token.
     */
    static MapappServer.Answer rpc(MapappServer app, String query, String method, String params) throws Exception {
        String body = "{\"service\":\"com.garteren.webcomponent.map.MapService\",\"method\":\"" + method
                + "\",\"id\":1,\"params\":[" + params + "]}";
        return app.request("POST", "/rpc.qxrpc" + query, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void tokenFileLetsKnownTokensPassWithTheirUser() throws Exception {
        MapappServer app = startWith("authfile.path=conf/tokens.properties");
        try {
            writeTokens(app, "secret;ref.example=alice\n");
            assertEquals("alice", tileUser(app, "&tok=secret$ref.example$ajax.example"));
            assertEquals(null, tileUser(app, "&tok=wrong$ref.example$ajax.example"));

            // no token: the tile passes as restricted use, which refuses transparent and sat tiles
            assertEquals("unknown-ajax", tileUser(app, ""));
            // Restricted use answers 500 for transparent and sat tiles.
            assertEquals(500, app.get(TILE + "&transparent=true").status);
            assertEquals(500, app.get(TILE + "&sat=true").status);

            MapappServer.Answer tile = app.get(String.format(VECTOR_TILE, "secret$ref.example$ajax.example"));
            assertEquals(200, tile.status);
            assertTrue(tile.text(), tile.text().startsWith("{"));
            assertEquals(0, app.get(String.format(VECTOR_TILE, "wrong$ref.example$ajax.example")).body.length);
        } finally {
            app.stop();
        }
    }

    @Test
    public void tokenFormatsAndTokenFileReload() throws Exception {
        // reloadSecs=0 is set so that the token file changed later in this test is read again.
        MapappServer app = startWith("authfile.path=conf/tokens.properties", "authfile.reloadSecs=0");
        try {
            writeTokens(app, "secret;ref.example=alice\nsecret;ajax.example=bob\n");
            // the referrer host wins, the ajax host is asked only when the referrer is not known
            assertEquals("alice", tileUser(app, "&tok=secret$ref.example$ajax.example"));
            assertEquals("bob", tileUser(app, "&tok=secret$elsewhere.example$ajax.example"));
            // a token has exactly three parts
            assertEquals(null, tileUser(app, "&tok=secret$ref.example"));
            assertEquals(null, tileUser(app, "&tok=secret$ref.example$ajax.example$more"));
            assertEquals(null, tileUser(app, "&tok="));
            // a tile path needs its tok_ part; a tok parameter wins over it
            assertEquals(0, app.get("/vectormaps/tile/0/0/0").body.length);
            // The path holds a wrong token, yet the tok parameter with a known token lets the tile
            // through.
            assertEquals(200, app.get(String.format(VECTOR_TILE, "wrong$a$b") + "?tok=secret$ref.example$x").status);
            assertEquals(200, app.get("/vectormaps/styles.json").status);

            // a changed file is read again
            writeTokens(app, "fresh;ref.example=carol\n");
            // Setting the modification time five seconds ahead makes the change visible even when
            // both writes fall within the file system's timestamp resolution.
            new File(app.home, "conf/tokens.properties").setLastModified(System.currentTimeMillis() + 5000);
            assertEquals("carol", tileUser(app, "&tok=fresh$ref.example$ajax.example"));
            assertEquals(null, tileUser(app, "&tok=secret$ref.example$ajax.example"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void databaseChecksTokensForFilterAndAuthenticator() throws Exception {
        String url = "jdbc:h2:mem:tokens";
        // H2 keeps a named in-memory database only while a connection to it is open, so this one
        // stays open while the server uses the table.
        try (Connection db = DriverManager.getConnection(url, "sa", "")) {
            db.createStatement().execute("CREATE TABLE t_users (c_userid VARCHAR(40), c_token VARCHAR(40), c_website VARCHAR(80))");
            PreparedStatement insert = db.prepareStatement("INSERT INTO t_users VALUES (?, ?, ?)");
            insert.setString(1, "dave");
            insert.setString(2, "secret");
            insert.setString(3, "ref.example");
            insert.execute();

            // The select takes the token and two hosts and matches the stored website against
            // either of them.
            MapappServer app = startWith("authdb.driver=org.h2.Driver", "authdb.url=" + url, "authdb.user=sa",
                    "authdb.password=",
                    "authdb.select=SELECT c_userid FROM t_users WHERE c_token = ? AND (c_website = ? OR c_website = ?)",
                    "authenticator=com.garteren.webcomponent.map.authentication.DbLookupAuthenticator");
            try {
                // Here the stored website is the third part of the token, which the OR in the
                // select still matches.
                String tok = "tok=secret$ajax.example$ref.example";
                assertEquals("dave", tileUser(app, "&" + tok));
                assertEquals(null, tileUser(app, "&tok=wrong$ajax.example$ref.example"));
                // no token passes the filter; the authenticator still refuses a foreground tile
                assertEquals(500, app.get(TILE).status);
                assertEquals("unknown-ajax", tileUser(app, "&visibleLayers=Background,Street"));

                MapappServer.Answer answer = rpc(app, "?" + tok, "locationToAddress", "800000,5000000");
                assertTrue(answer.text(), answer.text().contains("\"result\""));
                // The token's user id also reaches xLocate through the xlocate.log1 line.
                assertTrue(app.standIn.lastRequest(StandInServer.XLOCATE_PATH).contains("log1=\"dave\""));
                // Without a token the RPC call comes back as a JSON error, while a wrong token
                // gets an empty body.
                assertTrue(rpc(app, "", "getMapVersion", "").text().contains("\"error\""));
                assertEquals(0, rpc(app, "?tok=wrong$ajax.example$ref.example", "getMapVersion", "").body.length);
            } finally {
                app.stop();
            }
        }
    }
}
