/*
 * Stand-in for three outside servers the map webapp calls and which cannot be had here:
 * the xMap SOAP server (/xmap/ws/XMap), xLocate (/xlocate/ws/XLocate) and a WMS (/wms/WMS).
 * Every answer is made from the request (image size, format, profile, bitmaps, lines, coordinate),
 * using only the JDK. Listens on 127.0.0.1 only.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public final class StandInServer {

    public static final String XMAP_PATH = "/xmap/ws/XMap";
    public static final String XLOCATE_PATH = "/xlocate/ws/XLocate";
    public static final String WMS_PATH = "/wms/WMS";

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XMAP_NS = "http://xmap.xserver.garteren.com";
    private static final String XMAP_TYPES_NS = "http://types.xmap.xserver.garteren.com";
    private static final String XLOCATE_NS = "http://xlocate.xserver.garteren.com";
    private static final String XLOCATE_TYPES_NS = "http://types.xlocate.xserver.garteren.com";
    private static final String COMMON_NS = "http://common.xserver.garteren.com";
    /** Mercator units per smart unit; XMapRenderer derives a section's scale with it. */
    private static final double SMART_UNIT = 4.809543;
    private static final int MAX_SIZE = 4096;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final List<String> addressHeader = new ArrayList<>();
    private final List<String[]> addresses = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        loadAddresses();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last request received on the path: the body of a POST, the raw query of a GET; null if none. */
    public String lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** How many requests were received on the path. */
    public int requestCount(String path) {
        AtomicInteger n = counts.get(path);
        return n == null ? 0 : n.get();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs.server.StandInServer <port>");
            System.exit(2);
        }
        StandInServer s = start(Integer.parseInt(args[0]));
        System.out.println("StandInServer on http://127.0.0.1:" + s.getPort() + " serving "
                + XMAP_PATH + ", " + XLOCATE_PATH + ", " + WMS_PATH);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String query = ex.getRequestURI().getRawQuery();
            lastRequests.put(path, body.length > 0 || query == null ? new String(body, StandardCharsets.UTF_8) : query);
            counts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Reply r;
            try {
                r = route(path, ex.getRequestMethod(), body, query);
            } catch (Exception e) {
                r = new Reply(500, "text/plain", "stand-in server error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, String method, byte[] body, String query) throws Exception {
        if (WMS_PATH.equals(path))
            return "GET".equals(method) ? wms(query) : new Reply(405, "text/plain", "GET a WMS request");
        if (!XMAP_PATH.equals(path) && !XLOCATE_PATH.equals(path))
            return new Reply(404, "text/plain", "not found: " + path);
        if (!"POST".equals(method))
            return new Reply(405, "text/plain", "POST a SOAP request");
        try {
            return XMAP_PATH.equals(path) ? xmap(parse(body)) : xlocate(parse(body));
        } catch (Exception e) { // a SOAP fault, as the real servers answer bad requests
            return new Reply(500, "text/xml; charset=UTF-8", soap("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + esc(String.valueOf(e)) + "</faultstring></soap:Fault>"));
        }
    }

    // ---------------------------------------------------------------- xMap

    private Reply xmap(Document doc) throws Exception {
        Element op = operation(doc);
        if (!op.getLocalName().startsWith("renderMap"))
            throw new IllegalArgumentException("unsupported xMap operation " + op.getLocalName());
        Element info = first(op, "ImageInfo_3");
        if (info == null)
            throw new IllegalArgumentException("no ImageInfo_3");
        int w = size(info.getAttribute("width")), h = size(info.getAttribute("height"));
        String format = info.getAttribute("format").toUpperCase(Locale.ROOT);
        String profile = property(op, "Profile");

        // map section: left, top, right, bottom (logical: top > bottom)
        double left, top, right, bottom;
        Element leftTop = first(op, "leftTop"), rightBottom = first(op, "rightBottom"), center = first(op, "center");
        if (leftTop != null && rightBottom != null) {
            Element a = first(leftTop, "point"), b = first(rightBottom, "point");
            left = num(a, "x");
            right = num(b, "x");
            top = Math.max(num(a, "y"), num(b, "y"));
            bottom = Math.min(num(a, "y"), num(b, "y"));
        } else if (center != null) { // MapSection_1 / MapSectionRot_1 (angle ignored)
            Element c = first(center, "point");
            double perPixel = num((Element) center.getParentNode(), "scale") * SMART_UNIT / 100.0;
            left = num(c, "x") - perPixel * w / 2;
            right = num(c, "x") + perPixel * w / 2;
            top = num(c, "y") + perPixel * h / 2;
            bottom = num(c, "y") - perPixel * h / 2;
        } else {
            throw new IllegalArgumentException("no map section");
        }
        double sx = w / nonZero(right - left), sy = h / nonZero(top - bottom);

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The real server paints its own map data under the layers. Here the whole image is one
        // flat colour derived from the profile name, so only the lines and bitmaps of CustomLayer
        // layers appear on it, and layers of every other type are skipped below.
        Color bg = colour(profile, 17);
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        StringBuilder objects = new StringBuilder();
        for (Element layer : all(op, "Layer")) {
            String type = layer.getAttributeNS(XSI_NS, "type");
            if (!type.substring(type.indexOf(':') + 1).equals("CustomLayer") || "false".equals(layer.getAttribute("visible")))
                continue;
            for (Element lines : all(layer, "Lines")) {
                Element main = first(lines, "mainLine"), c = main == null ? null : first(main, "color");
                g.setColor(c == null ? Color.RED : new Color(rgb(c, "red"), rgb(c, "green"), rgb(c, "blue")));
                int width = main == null || main.getAttribute("width").isEmpty() ? 3 : Math.abs((int) num(main, "width"));
                g.setStroke(new BasicStroke(Math.max(1, Math.min(width, 50)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (Element ls : all(lines, "LineString")) {
                    List<Element> pts = all(ls, "PlainPoint");
                    int[] xs = new int[pts.size()], ys = new int[pts.size()];
                    for (int i = 0; i < xs.length; i++) {
                        xs[i] = (int) Math.round((num(pts.get(i), "x") - left) * sx);
                        ys[i] = (int) Math.round((top - num(pts.get(i), "y")) * sy);
                    }
                    g.drawPolyline(xs, ys, xs.length);
                }
            }
            boolean infos = !layer.getAttribute("objectInfos").isEmpty() && !"NONE".equals(layer.getAttribute("objectInfos"));
            StringBuilder layerObjects = new StringBuilder();
            for (Element bm : all(layer, "BasicBitmap")) {
                Element p = first(bm, "point");
                double x = num(p, "x"), y = num(p, "y");
                long px = Math.round((x - left) * sx), py = Math.round((top - y) * sy);
                Color c = colour(bm.getAttribute("name"), 31);
                g.setColor(c.getRGB() == bg.getRGB() ? new Color(~c.getRGB() & 0xFFFFFF) : c);
                g.fillRect((int) px - 4, (int) py - 4, 9, 9); // the icon files do not exist here: a square instead
                if (infos)
                    layerObjects.append("<x:LayerObject descr=\"").append(esc(bm.getAttribute("descr")))
                            .append("\"><x:pixel x=\"").append(px).append("\" y=\"").append(py)
                            .append("\"/><x:ref><c:point x=\"").append(esc(p.getAttribute("x"))).append("\" y=\"")
                            .append(esc(p.getAttribute("y"))).append("\"/></x:ref></x:LayerObject>");
            }
            if (layerObjects.length() > 0)
                objects.append("<x:ObjectInfos name=\"").append(esc(layer.getAttribute("name"))).append("\"><x:wrappedObjects>")
                        .append(layerObjects).append("</x:wrappedObjects></x:ObjectInfos>");
        }
        g.dispose();

        String raw = Base64.getEncoder().encodeToString(encode(img, format));
        String name = op.getLocalName() + "Response";
        return new Reply(200, "text/xml; charset=UTF-8", soap("<t:" + name + " xmlns:t=\"" + XMAP_TYPES_NS + "\">"
                + "<t:result xmlns:x=\"" + XMAP_NS + "\" xmlns:c=\"" + COMMON_NS + "\">"
                + "<x:image rawImage=\"" + raw + "\"/>"
                + "<x:wrappedObjects>" + objects + "</x:wrappedObjects>"
                + "</t:result></t:" + name + ">"));
    }

    // ---------------------------------------------------------------- xLocate

    private Reply xlocate(Document doc) throws Exception {
        Element op = operation(doc);
        if (!"findLocation".equals(op.getLocalName()))
            throw new IllegalArgumentException("unsupported xLocate operation " + op.getLocalName());
        Element coordinate = first(op, "coordinate");
        Element p = coordinate == null ? null : first(coordinate, "point");
        if (p == null)
            throw new IllegalArgumentException("no Location_1/coordinate/point");
        double x = num(p, "x"), y = num(p, "y");
        // The real server searches its own map data. Here every findLocation gets errorCode 0 and
        // exactly one address: the CSV row whose x and y lie nearest the requested point by
        // straight-line distance. All other request fields are ignored.
        String[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (String[] a : addresses) {
            double d = Math.hypot(Double.parseDouble(a[0]) - x, Double.parseDouble(a[1]) - y);
            if (d < bestDist) {
                bestDist = d;
                best = a;
            }
        }
        StringBuilder attrs = new StringBuilder(" type=\"XLocate::Address::Address\"");
        for (int i = 2; i < addressHeader.size(); i++)
            attrs.append(' ').append(addressHeader.get(i)).append("=\"").append(esc(i < best.length ? best[i] : "")).append('"');
        return new Reply(200, "text/xml; charset=UTF-8", soap("<t:findLocationResponse xmlns:t=\"" + XLOCATE_TYPES_NS + "\">"
                + "<t:result errorCode=\"0\" errorDescription=\"\" xmlns:l=\"" + XLOCATE_NS + "\" xmlns:c=\"" + COMMON_NS + "\">"
                + "<l:wrappedResultList><l:ResultAddress" + attrs + "><l:coordinates><c:point x=\"" + best[0] + "\" y=\"" + best[1]
                + "\"/></l:coordinates></l:ResultAddress></l:wrappedResultList></t:result></t:findLocationResponse>"));
    }

    private void loadAddresses() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("addresses.csv");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                String[] cells = line.split(",", -1);
                if (addressHeader.isEmpty())
                    addressHeader.addAll(List.of(cells));
                else
                    addresses.add(cells);
            }
        }
    }

    // ---------------------------------------------------------------- WMS

    private Reply wms(String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        // A real WMS must also answer GetCapabilities. This one answers every REQUEST value other
        // than GetMap with an OperationNotSupported exception report.
        if (!"GetMap".equalsIgnoreCase(q.get("request")))
            return wmsError("OperationNotSupported", "only REQUEST=GetMap is supported");
        String format = q.getOrDefault("format", "image/png").toLowerCase(Locale.ROOT);
        String type = format.equals("image/png") ? "PNG" : format.equals("image/gif") ? "GIF"
                : format.equals("image/jpeg") || format.equals("image/jpg") ? "JPG" : null;
        if (type == null)
            return wmsError("InvalidFormat", "unsupported FORMAT " + format);
        int w, h;
        try {
            w = size(q.get("width"));
            h = size(q.get("height"));
        } catch (RuntimeException e) {
            return wmsError("MissingDimensionValue", "WIDTH and HEIGHT must be 1.." + MAX_SIZE);
        }
        String[] bbox = q.getOrDefault("bbox", "").split(",");
        if (bbox.length != 4 || !(Double.parseDouble(bbox[0]) < Double.parseDouble(bbox[2]))
                || !(Double.parseDouble(bbox[1]) < Double.parseDouble(bbox[3])))
            return wmsError("InvalidBBOX", "BBOX must be minx,miny,maxx,maxy");
        // A real WMS draws the named layers within BBOX in the given SRS. Here the picture is one
        // flat colour: BGCOLOR when it matches the 0xRRGGBB form, otherwise a colour derived from
        // LAYERS. BBOX is only checked, SRS is never read, and TRANSPARENT is ignored, so a
        // request for a transparent image still gets an opaque one.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        String bgcolor = q.get("bgcolor");
        g.setColor(bgcolor != null && bgcolor.matches("0[xX][0-9a-fA-F]{6}") ? new Color(Integer.parseInt(bgcolor.substring(2), 16))
                : colour(q.get("layers"), 17));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new Reply(200, format.equals("image/jpg") ? "image/jpeg" : format, encode(img, type));
    }

    private static Reply wmsError(String code, String message) {
        return new Reply(200, "application/vnd.ogc.se_xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ServiceExceptionReport version=\"1.1.1\"><ServiceException code=\"" + code + "\">" + esc(message)
                + "</ServiceException></ServiceExceptionReport>");
    }

    // ---------------------------------------------------------------- helpers

    private static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler()); // throw on fatal errors without printing them
        return b.parse(new ByteArrayInputStream(body));
    }

    /** The first element inside soap:Body, e.g. renderMapBoundingBox or findLocation. */
    private static Element operation(Document doc) {
        NodeList bodies = doc.getElementsByTagNameNS(SOAP_NS, "Body");
        if (bodies.getLength() == 0)
            throw new IllegalArgumentException("no soap:Body");
        for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("empty soap:Body");
    }

    /** A CallerContextProperty value, in either the attribute or the legacy child element form. */
    private static String property(Element root, String key) {
        for (Element p : all(root, "CallerContextProperty")) {
            Element k = first(p, "key"), v = first(p, "value");
            if (key.equals(p.getAttribute("key")))
                return p.getAttribute("value");
            if (k != null && key.equals(k.getTextContent().trim()))
                return v == null ? "" : v.getTextContent().trim();
        }
        return "";
    }

    private static List<Element> all(Element root, String localName) {
        NodeList nl = root.getElementsByTagNameNS("*", localName);
        List<Element> res = new ArrayList<>(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++)
            res.add((Element) nl.item(i));
        return res;
    }

    private static Element first(Element root, String localName) {
        NodeList nl = root.getElementsByTagNameNS("*", localName);
        return nl.getLength() == 0 ? null : (Element) nl.item(0);
    }

    private static double num(Element e, String attr) {
        if (e == null)
            throw new IllegalArgumentException("missing element for attribute " + attr);
        return Double.parseDouble(e.getAttribute(attr).trim());
    }

    private static int rgb(Element e, String attr) {
        try {
            return Math.max(0, Math.min(255, (int) num(e, attr)));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static int size(String s) {
        int n = Integer.parseInt(s == null ? "" : s.trim());
        if (n < 1 || n > MAX_SIZE)
            throw new IllegalArgumentException("image size " + n + " outside 1.." + MAX_SIZE);
        return n;
    }

    private static double nonZero(double d) {
        return d == 0 ? 1 : d;
    }

    /** An opaque colour derived from a name, so different names (profiles, layers) give different colours. */
    private static Color colour(String name, int seed) {
        int h = (name == null ? "" : name).hashCode() * 0x9E3779B1 + seed;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return new Color(h & 0xFFFFFF);
    }

    /** Encodes as PNG, GIF (indexed, exact palette of the colours used), JPG/JPEG or BMP. */
    private static byte[] encode(BufferedImage img, String format) throws IOException {
        String f = format.equals("JPEG") ? "JPG" : format;
        if (!List.of("PNG", "GIF", "JPG", "BMP").contains(f))
            throw new IllegalArgumentException("unsupported image format " + format);
        BufferedImage out = img;
        if (f.equals("GIF")) {
            int w = img.getWidth(), h = img.getHeight();
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            Map<Integer, Integer> index = new LinkedHashMap<>();
            for (int p : px)
                if (index.size() < 256)
                    index.putIfAbsent(p & 0xFFFFFF, index.size());
            int n = Math.max(2, index.size());
            byte[] r = new byte[n], gr = new byte[n], b = new byte[n];
            index.forEach((c, i) -> {
                r[i] = (byte) (c >> 16);
                gr[i] = (byte) (c >> 8);
                b[i] = (byte) (int) c;
            });
            out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, gr, b));
            byte[] data = ((DataBufferByte) out.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < px.length; i++)
                data[i] = (byte) (int) index.getOrDefault(px[i] & 0xFFFFFF, 0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(out, f.toLowerCase(Locale.ROOT), bytes))
            throw new IOException("no ImageIO writer for " + f);
        return bytes.toByteArray();
    }

    private static String soap(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
