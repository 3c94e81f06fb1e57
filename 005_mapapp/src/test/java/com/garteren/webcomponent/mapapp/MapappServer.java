package com.garteren.webcomponent.mapapp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.server.StandInServer;

/**
 * The webapp as its users run it: the real web.xml and webapp folder in an embedded Jetty, with the
 * stand-in servers started in-process on a free port and the shipped sample config pointed at
 * them. catalina.home is a fresh folder holding conf/mapapp.properties.
 */
public class MapappServer {
    /**
     * When basedir is absent, the working directory is taken as the module folder.
     */
    public static final File MODULE_DIR = new File(System.getProperty("basedir", ".")).getAbsoluteFile();

    public final StandInServer standIn;
    public final File home;
    private final String previousHome;
    public final WebAppContext context;
    private final Server server;
    /**
     * Only the name=value part of the last Set-Cookie is kept, sent back on every later request.
     */
    private String cookie;

    /**
     * Starts the webapp; each extra line is appended to the sample config and so overrides it.
     */
    public static MapappServer start(String... extraConfigLines) throws Exception {
        return new MapappServer(extraConfigLines);
    }

    private MapappServer(String[] extraConfigLines) throws Exception {
        standIn = StandInServer.start(0);
        home = Files.createTempDirectory("mapapp-home").toFile();
        new File(home, "conf").mkdirs();
        String config = new String(Files.readAllBytes(new File(MODULE_DIR, "conf/mapapp.properties").toPath()),
                StandardCharsets.ISO_8859_1)
                .replace("127.0.0.1:8091", "127.0.0.1:" + standIn.getPort())
                .replace("vectormaps.map-path=conf/", "vectormaps.map-path=" + MODULE_DIR.getPath() + "/conf/");
        // Properties keeps the last value of a repeated key, so each appended line overrides the
        // sample.
        StringBuilder all = new StringBuilder(config).append('\n');
        for (String line : extraConfigLines)
            all.append(line).append('\n');
        Files.write(new File(home, "conf/mapapp.properties").toPath(), all.toString().getBytes(StandardCharsets.ISO_8859_1));
        // Saved so stop can put it back; the webapp finds conf/mapapp.properties below
        // catalina.home.
        previousHome = System.getProperty("catalina.home");
        System.setProperty("catalina.home", home.getPath());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        context = new WebAppContext(new File(MODULE_DIR, "src/main/webapp").getPath(), "/");
        // Webapp classes come from the test class path. A CascadedConfig cast or a
        // SimpleLicenseMgr static in a test then sees the webapp's objects.
        context.setParentLoaderPriority(true);
        // A servlet failing at startup makes server.start throw rather than leaving the webapp
        // half up.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
    }

    public String url(String path) {
        // The connector was given port 0, so the real port is known only after start.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    public void stop() throws Exception {
        server.stop();
        standIn.stop();
        // a servlet that starts on its first request reads the config of the server started before this one
        if (previousHome != null)
            System.setProperty("catalina.home", previousHome);
    }

    /**
     * An outside server whose every answer breaks off after a few bytes of its body, on a free port;
     * it counts the requests it read whole. Closing its socket stops it.
     */
    public static class BreakingServer extends Thread {
        public final ServerSocket socket;
        public final AtomicInteger requests = new AtomicInteger();

        public BreakingServer() throws IOException {
            socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // Daemon, so a server whose socket is never closed does not keep the JVM running.
            setDaemon(true);
            start();
        }

        public String url() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }

        public void run() {
            try {
                while (true)
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        int length = 0;
                        // Header lines are read up to the blank line. "content-length:" is 15
                        // characters, so substring(15) is the number.
                        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
                            if (line.toLowerCase().startsWith("content-length:"))
                                length = Integer.parseInt(line.substring(15).trim());
                        // In ISO-8859-1 one char is one byte, so skipping length chars consumes
                        // the whole body before the request counts.
                        in.skip(length);
                        requests.incrementAndGet();
                        // The chunk announces 5 bytes and sends them, but no chunk end or final 0
                        // chunk follows. Closing the socket then cuts the body short.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde"
                                .getBytes(StandardCharsets.ISO_8859_1));
                    }
            } catch (IOException e) { // the socket was closed
            }
        }
    }

    /** One HTTP answer. */
    public static class Answer {
        public int status;
        public String contentType;
        public Map<String, List<String>> headers;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /**
     * Sends a request to the webapp, keeping the session cookie between calls. headers are name,
     * value pairs.
     */
    public Answer request(String method, String path, String contentType, byte[] body, String... headers)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setRequestMethod(method);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        // headers must have even length: name, value, name, value.
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        a.contentType = c.getContentType();
        a.headers = c.getHeaderFields();
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null)
            cookie = setCookie.split(";")[0];
        // getInputStream throws for statuses from 400 up, so the error stream is read there. It
        // may be null when there is no body, which leaves body empty.
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        a.body = bytes.toByteArray();
        return a;
    }

    public Answer get(String path, String... headers) throws IOException {
        return request("GET", path, null, null, headers);
    }
}
