/*
 * Builds a temporary folder holding one resource of each kind, plus files that must not be served.
 * It then restarts the WebcomponentServlet with init-params pointing at that folder. The first
 * test fetches each kind of resource over HTTP and compares body and content type. The second test
 * names files that exist but lie outside what may be served, and expects 500 without their text.
 * The holder must be stopped before its init-params change and then started and initialized, so
 * that the servlet reads the new classpath and allowedFilePaths.
 */
package com.garteren.webcomponent.mapapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resources of WebcomponentServlet. The test's resources lie in a folder that the servlet's
 * init-params of web.xml name, as a deployer sets them: classpath (where resources are looked up
 * before the webapp's own) and allowedFilePaths (what file/ may serve).
 */
public class ResourceTest {
    /**
     * The object whose definePackage call every wrapped js resource makes, as the expected text of
     * Thing shows.
     */
    static final String OO = "com.garteren.webcomponent.common.OO";
    static MapappServer app;
    static File dir;
    static byte[] gif;

    /**
     * Creates parent folders first, so nested paths such as js/test/pkg/Thing.js can be written in
     * one call.
     */
    static void write(String path, byte[] content) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    static void write(String path, String content) throws Exception {
        // The contents are ASCII, so ISO-8859-1 writes one byte per character.
        write(path, content.getBytes(StandardCharsets.ISO_8859_1));
    }

    @BeforeClass
    public static void start() throws Exception {
        app = MapappServer.start();
        dir = Files.createTempDirectory("webcomponent").toFile();
        write("js/test/pkg/Thing.js", "test.pkg.Thing = 1;");
        write("css/test/look.css", "p { color: red; }");
        write("jslib/test/lib.js", "var lib = 1;");
        write("swf/test/movie.swf", "FWS");
        write("html/test/page.html", "<p>page</p>");
        // A template whose params.get("name") is filled from the query string, as the
        // hello?name=Ann request checks.
        write("html/test/hello.vm", "Hello $params.get(\"name\")");
        File gifFile = new File(dir, "img/test/pic.gif");
        gifFile.getParentFile().mkdirs();
        // A 2x2 indexed image saved as GIF; its bytes are kept so the served body can be compared
        // byte for byte.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED), "gif", gifFile);
        gif = Files.readAllBytes(gifFile.toPath());
        write("files/note.txt", "a note");
        // Decoys inside the folder the servlet can see: a conf file, a file outside files/, and a
        // name with two dots inside files/.
        for (String secret : new String[] { "conf/secret.conf", "secret.txt", "files/a..b.txt" })
            write(secret, "not to be served");

        // Stop, set, start, initialize: the servlet only picks up init-params that are set while
        // the holder is stopped.
        ServletHolder holder = app.context.getServletHandler().getServlet("WebcomponentServlet");
        holder.stop();
        holder.setInitParameter("classpath", dir.getPath());
        // Only files below files/ of the folder may be served through file/.
        holder.setInitParameter("allowedFilePaths", "file:" + dir.getPath() + "/files/");
        holder.start();
        holder.initialize();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     * Fetches below /webcomponent/ and fails with the path as message unless the status is 200.
     */
    static String text(String path, String... headers) throws Exception {
        MapappServer.Answer a = app.get("/webcomponent/" + path, headers);
        assertEquals(path, 200, a.status);
        return a.text();
    }

    @Test
    public void servesEachKindOfResource() throws Exception {
        assertEquals("Ajax map API 1.0", text("script/map-version.txt").trim());
        // The RequestBuilder script ends with its three SERVER settings appended as null.
        assertTrue(text("script/com/garteren/webcomponent/map/RequestBuilder").endsWith(
                "com.garteren.webcomponent.map.RequestBuilder.SERVER1=null;"
                + "com.garteren.webcomponent.map.RequestBuilder.SERVER2=null;"
                + "com.garteren.webcomponent.map.RequestBuilder.SERVER3=null;"));
        // With the environment, forwarded host and token headers set, the appended settings carry
        // a full server path prefix and the token given in the header.
        String map = text("script/com/garteren/webcomponent/map/Map", "xsaas-environment", "cloud",
                "X-Forwarded-Host", "maps-eu.example", "xsaas-token", "\"t0k\"");
        assertTrue(map, map.endsWith("Map.STATELESS_MODE=false;"
                + "qxp.core.ServerSettings.serverPathPrefix=\"https://ajaxfg-eu.example/webapp\";"
                + "com.garteren.webcomponent.map.RequestBuilder.X_TOKEN=\"t0k\";"));

        String oo = text("js/com/garteren/webcomponent/common/OO");
        // Each js resource is wrapped in a guard on a window flag named after its path with dollar
        // signs, so loading it twice runs it once.
        assertTrue(oo, oo.startsWith("if (!window.js$com$garteren$webcomponent$common$OO) {"));
        assertTrue(oo, oo.contains("window.com.garteren.webcomponent.common = {}; /**"));
        assertTrue(oo, oo.contains(OO + " = {") && oo.endsWith("\n\n}\n"));
        // Inside the guard the flag is set, the package of the class is defined and the file
        // content runs, followed by two newlines and the closing brace.
        String thing = "if (!window.js$test$pkg$Thing) { window.js$test$pkg$Thing = true; "
                + OO + ".definePackage('test.pkg'); test.pkg.Thing = 1;\n\n}\n";
        assertEquals(thing, text("js/test/pkg/Thing"));

        assertEquals("p { color: red; }", text("css/test/look"));
        String link = "document.write('<link rel=\"stylesheet\" type=\"text/css\" href=\"" + app.url("/webcomponent/css/test/look")
                + "\"></link>');";
        // import joins comma-separated resources in order: a css becomes a document.write of a
        // link tag with its absolute URL, and a js is inlined with its wrapper.
        assertEquals(link + thing, text("import/css/test/look,js/test/pkg/Thing"));

        MapappServer.Answer img = app.get("/webcomponent/img/test/pic");
        assertTrue(img.contentType, img.contentType.startsWith("image/gif"));
        assertArrayEquals(gif, img.body);

        assertEquals("var lib = 1;", text("jslib/test/lib"));
        MapappServer.Answer swf = app.get("/webcomponent/swf/test/movie");
        assertTrue(swf.contentType, swf.contentType.startsWith("application/x-shockwave-flash"));
        assertEquals("FWS", swf.text());
        assertEquals("<p>page</p>", text("html/test/page"));
        assertEquals("Hello Ann", text("html/test/hello?name=Ann"));
        // file/ takes a file: URL, and this one lies under allowedFilePaths.
        assertEquals("a note", text("file/file:" + dir.getPath() + "/files/note.txt"));
    }

    @Test
    public void refusesIllegalPaths() throws Exception {
        // each names a file that is there
        String[] illegal = { "conf/secret.conf", "import/css/test/look,conf/secret.conf",
                "file/file:" + dir.getPath() + "/secret.txt", "file/file:" + dir.getPath() + "/files/a..b.txt" };
        // A 500 alone is not enough; the body must also not contain the file's text.
        for (String path : illegal) {
            MapappServer.Answer a = app.get("/webcomponent/" + path);
            assertEquals(path, 500, a.status);
            assertTrue(path, !a.text().contains("not to be served"));
        }
    }
}
