/*
 * Serves class-path resources (HTML, JavaScript, CSS, images, Flash, Velocity templates) and files
 * under configured prefixes over HTTP GET. init builds one static class loader from the
 * "classpath" init parameter and reads the devmode and allowedFilePaths settings. doGet puts the
 * request, the response and a fresh map of loaded paths into thread locals, checks the path, then
 * calls loadResource once, or once per comma-separated entry of an "import/" path. loadResource
 * reads those thread locals, so it only works while doGet runs on the same thread. It picks an
 * extension and an optional wrapper by the first path segment, renders "<path>.vm" through
 * Velocity if present or else copies the plain file, and then appends any suffix registered
 * through setResourceSuffix.
 */
package com.garteren.webcomponent.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.qooxdoo.json.JSONObject;

import org.apache.cocoon.servlet.ParanoidClassLoader;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Passes itself as the ResourceLoader given to each template's Importer, so templates load further
 * resources through the same loadResource call and the same per-request map of loaded paths.
 */
public class WebcomponentServlet extends HttpServlet implements ResourceLoader {
    /**
     * Size of a byte buffer to read/write file
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Character Encoding
     */
    protected String _encoding = "ISO-8859-1";

    /**
     * Used to load the current component package
     */
    private static ClassLoader _componentLoader = null;

    /**
     * Maps a resource path without extension, such as "js/a/B", to text written after that
     * resource's output. The map is static, so all threads share it, and every access synchronizes
     * on the map itself.
     */
    private static HashMap _resourceSuffixes = new HashMap();

    /**
     * Thread local used for handling the instances of the HttpServletRequest,
     * HttpServletResponse and a map of all resources that are loaded
     */
    static ThreadLocal _currentRequest = new ThreadLocal(),
                       _currentResponse = new ThreadLocal(),
                       _loadedResources = new ThreadLocal();


    /**
     * A list of paths from which server files can be loaded
     */
    protected ArrayList _allowedPaths = new ArrayList();

    /**
     * Whether the servlet runs in development mode
     */
    protected boolean _devMode = false;

    /**
     * Initialize the servlet instance
     *
     * @throws ServletException
     *             If an error occurs
     */
    public void init() throws ServletException {
        // Only MalformedURLException from building the class path URLs is caught, and it is
        // wrapped so the container sees a failed init.
        try {
            ServletConfig servletConfig = getServletConfig();

            String devMode = servletConfig.getInitParameter("devmode");
            // Only a case-insensitive "true" turns dev mode on; any other value, or no value,
            // leaves it off.
            if ((devMode != null) && devMode.toUpperCase().equals("TRUE")) {
                DevMode.setOn(true);
                _devMode = true;
            }

            String classpath = servletConfig.getInitParameter("classpath");
            if (classpath == null)
                classpath = "";

            // Entries are split on the platform path separator (':' on Unix, ';' on Windows). With
            // no "classpath" parameter the URL array is empty, so the new loader can only find
            // resources through its parent.
            StringTokenizer pathTokenizer = new StringTokenizer(classpath,
                File.pathSeparator
            );

            ArrayList partsList = new ArrayList();
            while (pathTokenizer.hasMoreTokens())
                partsList.add(pathTokenizer.nextToken());

            int partsCount = partsList.size();
            URL[] pathURLs = new URL[partsCount];
            for (int i = 0; i < partsCount; i++)
                pathURLs[i] = new File((String) partsList.get(i)).toURL();

            // The parent is the context class loader of the thread running init. The loader is
            // stored in a static field, so a later init of another instance replaces it for every
            // instance.
            ClassLoader parentLoader =
                Thread.currentThread().getContextClassLoader();
            _componentLoader = new ParanoidClassLoader(pathURLs, parentLoader);

            // Prefixes are split on commas and not trimmed, so a space after a comma becomes part
            // of the next prefix.
            String allowedPaths = servletConfig.getInitParameter("allowedFilePaths");
            if (allowedPaths != null) {
                StringTokenizer st = new StringTokenizer(allowedPaths, ",");
                while (st.hasMoreTokens()) {
                    _allowedPaths.add(st.nextToken());
                }
            }
        } catch (MalformedURLException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Returns the class loader to use for retrieving local java scripts
     */
    public static ClassLoader getComponentLoader() {
        // Returns null until init has run.
        return _componentLoader;
    }

    /**
     * A later call for the same path replaces the earlier suffix. The key must be the path without
     * extension, because that is the form loadResource uses for the lookup.
     */
    public static void setResourceSuffix(String resourcePath, String suffix) {
        synchronized (_resourceSuffixes) {
            _resourceSuffixes.put(resourcePath, suffix);
        }
    }

    /**
     * Replaces '/' by '$' and rejects characters that are not allowed in
     * package names
     */
    private static void encodeName(char[] ch, int start, int length,
            Writer output) throws IOException, IllegalArgumentException {
        // Copies runs of unchanged characters in bulk and writes "$" for each '/'. For example
        // "js/a/B" becomes "js$a$B", while "js/a-b" throws because of the '-'.
        int lastPos = start;
        String encoded;
        char c;
        int end = start + length;
        int i = start;
        while (i < end) {
            c = ch[i];
            encoded = null;
            // The (i == start) clause makes a digit fail at the first position only; digits
            // elsewhere pass, and any other character except letters, '_' and '/' throws. That
            // includes '.' and non-ASCII letters.
            if (c == '/')
                encoded = "$";
            else if (((i == start) || (c < '0') || (c > '9')) &&
                ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) &&
                (c != '_'))
                throw new IllegalArgumentException("Package names must only " +
                    "the characters 0-9, a-z, A-Z, and _, and they " +
                    "must not start with a number");

            if (encoded != null) {
                // Writes the pending run of plain characters before the replacement so the output
                // keeps the input order.
                if (i > lastPos)
                    output.write(ch, lastPos, i - lastPos);

                output.write(encoded);
                lastPos = i + 1;
            }

            i++;
        }

        // Writes the tail after the last '/', or the whole input if it held no '/'.
        if (i > lastPos)
            output.write(ch, lastPos, i - lastPos);
    }

    /**
     * Encode the given name so it can be included in a JavaScript file
     */
    private static String encodeName(String input) throws IOException,
                                                          IllegalArgumentException {

        // The result serves as a window property name, so "js/com/x/Foo" gives "js$com$x$Foo".
        char[] ch = input.toCharArray();
        StringWriter output = new StringWriter();

        encodeName(ch, 0, ch.length, output);

        return output.toString();
    }

    /**
     * An Expires date of 0 is the epoch, so the response counts as already expired.
     */
    protected void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Pragma", "no-store, no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /**
     * Last-Modified is the time of the response, not the file's modification time.
     */
    protected void setCacheHeaders(HttpServletResponse response, long timeToLive) {
        response.setDateHeader("Expires", System.currentTimeMillis() + timeToLive);
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
    }

    /**
     * Returns -1 when the request has no If-Modified-Since header, else the milliseconds elapsed
     * since that date.
     */
    protected long getModifiedSinceDiff(HttpServletRequest request) {
        long modifiedSince = request.getDateHeader("If-Modified-Since");
        if (modifiedSince == -1)
            return -1;
        return System.currentTimeMillis() - modifiedSince;
    }

    /**
     * Loads a resource from the component class path and writes it to the
     * given writer or the current response
     *
     * @see ResourceLoader#loadResource(String resourcePath, boolean
     *      setHeaders, Writer outWriter, boolean indirect)
     */
    public void loadResource(String resourcePath, boolean setHeaders,
            Writer outWriter, boolean indirect)
            throws Exception {
        // The untouched path is kept for the "file" branch, which needs the real extension. The
        // extension is split off only when the last dot follows the last slash, so "html/x/a.html"
        // gives "html/x/a" and "html", while "img/a.b/c" keeps no extension.
        final String originalResourcePath = resourcePath;
        int lastDot = resourcePath.lastIndexOf('.');
        int lastSlash = resourcePath.lastIndexOf('/');
        boolean hadExtension = false;
        String originalExtension = null;
        if ((lastDot != -1) && (lastDot > lastSlash)) {
            originalExtension = resourcePath.substring(lastDot + 1, resourcePath.length());
            resourcePath = resourcePath.substring(0, lastDot);
            hadExtension = true;
        }

        // The map comes from doGet and lives for one request. It is keyed by the path without
        // extension, so after "img/x/a.gif" a later "img/x/a.png" counts as already loaded and
        // writes nothing.
        final HashMap loadedResources = (HashMap) _loadedResources.get();
        if (loadedResources.get(resourcePath) != null)
            return;

        // Mark as loaded
        loadedResources.put(resourcePath, resourcePath);

        // The servlet path is taken from the include attribute first, then the forward attribute,
        // then the request itself. This makes rewritten URLs point at this servlet even when it
        // was reached through an include or forward.
        final HttpServletRequest request = (HttpServletRequest) _currentRequest.get();
        final HttpServletResponse response = (HttpServletResponse) _currentResponse.get();

        // Compute the corrected path
        String servletPath = (String) request.getAttribute(
                "javax.servlet.include.servlet_path");
        if (servletPath == null)
            servletPath = (String) request.getAttribute(
                    "javax.servlet.forward.servlet_path");
        if (servletPath == null)
            servletPath = request.getServletPath();

        // Extract the type of the resource ("js", "html", "img"...)
        String resourceType = resourcePath.substring(0, resourcePath.indexOf("/"));

        // Original resource path: e. g. html/xyz/s/a.html
        // Component path: xyz/s/a
        // Package path: xyz/s
        // Package name: xyz.s

        String resourceExt = resourceType;

        // Is it an import?
        boolean isImport = false;
        // The last segment keeps its leading '/'. Any last segment that starts with "import" marks
        // an import and forces direct output.
        String lastComponent = resourcePath.substring(resourcePath.lastIndexOf("/"));
        if (lastComponent.startsWith("/import")) {
            indirect = false;
            isImport = true;
        }

        // Dev-mode trace of each resource written directly.
        if (!indirect && _devMode)
            System.out.println("***** resourcePath: " + resourcePath);

        InputStream inStream = null;
        Reader reader = null;
        // A local copy of the static loader, so the whole call uses one loader even if init
        // replaces the field.
        final ClassLoader inStreamLoader = _componentLoader;
        try {

            String prefix = null;
            String suffix = null;

            // HTML sets no headers here; the extension defaults to "html" unless the request named
            // one.
            if (resourceType.equals("html")) {
                resourceExt = hadExtension? originalExtension: "html";

            } else if (resourceType.equals("js")) {
                // Non-dev caching lasts one day: 1*24*60*60*1000 = 86,400,000 ms.
                if (setHeaders) {
                    if (_devMode) {
                        setNoCacheHeaders(response);
                    } else {
                        setCacheHeaders(response, 1*24*60*60*1000);
                    }
                }

                // In dev mode an indirect load only writes a script tag that fetches the file from
                // this servlet again. The body is skipped by the check before the copy, so each
                // file stays separate in the browser.
                if (indirect && _devMode) {
                    HTML html = new HTML(request, response, servletPath);
                    prefix = "document.write('<script type=\"text/javascript\" src=\""+
                        html.rewriteWithServletPath(
                                "/" + resourcePath, true) +"\"></script>');";
                } else if (!isImport &&
                        !resourcePath.endsWith("/packageDoc") &&
                        !hadExtension) {

                    // This creates JavaScript code that makes sure that
                    //    1. the variable X is truthy (so the file is only
                    //       included once)
                    //    2. The corresponding package is defined

                    String varName = encodeName(resourcePath);
                    // For "js/com/x/Foo" the prefix starts "if (!window.js$com$x$Foo) {
                    // window.js$com$x$Foo = true; ". The suffix closes that brace after the body.
                    StringBuffer prefixBuffer = new StringBuffer(
                            "if (!window." + varName + ") { window." +
                                varName + " = true; ");

                    // Package definition
                    String classPath = resourcePath.substring(3);
                    if (classPath.equals("com/garteren/webcomponent/common/OO")) {
                        // The package that is defined by OO.definePackage()
                        // will itself implicitely be defined, so it can't
                        // be included separately
                        prefixBuffer.append("if (!window.com) window.com = {}; " +
                                "if (!window.com.garteren) window.com.garteren = {}; " +
                                "if (!window.com.garteren.webcomponent) window.com.garteren.webcomponent = {}; " +
                                "if (!window.com.garteren.webcomponent.common) window.com.garteren.webcomponent.common = {}; ");
                    } else {
                        // The package is the class path minus its last segment, with dots for
                        // slashes: "com/x/Foo" becomes "com.x".
                        String packageName = classPath.substring(0,
                                classPath.lastIndexOf('/')).replace('/', '.');
                        prefixBuffer.append("com.garteren.webcomponent.common.OO.definePackage('" +
                                packageName + "'); ");
                    }

                    prefix = prefixBuffer.toString();
                    suffix = "\n\n}\n";
                }

            } else if (resourceType.equals("jslib") || resourceType.equals(
                    "script")) {

                // Script libraries get no once-guard or package wrapper; the extension defaults to
                // "js".
                resourceExt = hadExtension? originalExtension: "js";

                if (setHeaders) {
                    response.setContentType("text/javascript");
                    if (_devMode) {
                        setNoCacheHeaders(response);
                    } else {
                        setCacheHeaders(response, 1*24*60*60*1000);
                    }
                }
            } else if (resourceType.equals("swf")) {
                // The Flash content type is set here even when the request named another
                // extension.
                resourceExt = hadExtension? originalExtension: "swf";
                if (setHeaders) {
                    response.setContentType("application/x-shockwave-flash");
                    if (_devMode) {
                        setNoCacheHeaders(response);
                    } else {
                        setCacheHeaders(response, 1*24*60*60*1000);
                    }
                }

            } else if (resourceType.equals("img")) {
                // Images default to "png". An indirect load writes only an img tag pointing back
                // at this servlet, and the check before the copy always skips the image body. The
                // content type of a direct load is set after the stream is found.
                resourceExt = hadExtension? originalExtension: "png";
                if (indirect) {
                    HTML html = new HTML(request, response, servletPath);
                    prefix = "<img src=\"" + html.rewriteWithServletPath(
                            "/" + resourcePath, true) +
                            "\"/>\n";
                } else if (setHeaders) {
                    setCacheHeaders(response, 1*24*60*60*1000);
                }

            } else if (resourceType.equals("css")) {
                // An indirect CSS load returns JavaScript, because the output is a document.write
                // call and not the stylesheet itself.
                if (setHeaders) {
                    if (indirect)
                        response.setContentType("text/javascript");
                    else
                        response.setContentType("text/css");
                    if (_devMode) {
                        setNoCacheHeaders(response);
                    } else {
                        setCacheHeaders(response, 1*24*60*60*1000);
                    }
                }

                if (indirect) {
                    HTML html = new HTML(request, response, servletPath);
                    prefix =
                        "document.write('<link rel=\"stylesheet\" type=\"text/css\" href=\"" +
                        html.rewriteWithServletPath(
                                "/" + resourcePath, true) + "\"></link>');";

                    // Include an IE version of the CSS code if it exists
                    InputStream ieTest = inStreamLoader.getResourceAsStream(
                            resourcePath + "_ie." + resourceExt);
                    // The "<path>_ie.css" stream is opened only to test that it exists, and then
                    // closed. When it exists, the emitted code writes the "_ie" link for browsers
                    // that report MSIE and support insertAdjacentHTML, and the normal link for all
                    // others.
                    if (ieTest != null) {
                        try {
                            ieTest.close();
                        } catch (Exception e) { }
                        prefix = "if (navigator.userAgent.indexOf('MSIE') != -1 && " +
                            "document.createElement('span').insertAdjacentHTML) { " +
                            "document.write('<link rel=\"stylesheet\" type=\"text/css\" href=\"" +
                            html.rewriteWithServletPath(
                                    "/" + resourcePath + "_ie", true) + "\"></link>');" +
                            "} else {" + prefix + "}";
                    }
                }

            }

            // "file" matches none of the branches above, so no prefix or suffix applies. The
            // remainder after "file/", extension included, is parsed as a URL, and its path part
            // is opened as a local file.
            if (resourceType.equals("file")) { // direct file
                // The file is copied through getOutputStream, and a servlet response cannot hand
                // out its output stream once its writer is in use, so a caller-supplied writer is
                // refused.
                if (outWriter != null)
                    throw new IllegalArgumentException(
                            "Cannot use a specific writer with file URLs");

                URL fileURL = new URL(originalResourcePath.substring(5));
                System.out.println(fileURL.getFile().toString());
                // The content type is set only for ".gif"; other files go out with no type set
                // here.
                if (originalResourcePath.endsWith(".gif")) {
                    if (setHeaders) {
                        response.setContentType("image/gif");
                        System.out.println("direct GIF file");
                    }
                }
                inStream = new FileInputStream(fileURL.getFile());
                // Copies raw bytes in 8192-byte chunks, with no charset conversion and no
                // registered suffix.
                OutputStream outStream = response.getOutputStream();
                byte[] readBuffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = inStream.read(readBuffer)) != -1)
                    outStream.write(readBuffer, 0, length);

            } else {
                // A template "<path>.vm" takes precedence over the plain "<path>.<ext>" file for
                // every resource type.
                boolean isVM = true;
                inStream = inStreamLoader.getResourceAsStream(
                        resourcePath + ".vm");
                if (inStream == null) {
                    isVM = false;
                    inStream = inStreamLoader.getResourceAsStream(
                            resourcePath + "." + resourceExt);
                }
                // Without an explicit extension, images are tried as png (above), then gif, then
                // jpg, then js. The content type is set for gif and jpeg but not for the js
                // fallback.
                if (resourceType.equals("img")) {
                    if ((inStream == null) && !hadExtension) {
                        // Special solution for images: use any image format
                        inStream = inStreamLoader.getResourceAsStream(resourcePath +
                                ".gif");
                        if (inStream != null) {
                            if (setHeaders)
                                response.setContentType("image/gif");
                        }
                        else {

                            inStream = inStreamLoader.getResourceAsStream(resourcePath +
                                    ".jpg");
                            if (inStream != null) {
                                if (setHeaders)
                                    response.setContentType("image/jpeg");
                            }
                            else {
                                inStream = inStreamLoader.getResourceAsStream(resourcePath +
                                        ".js");
                            }
                        }
                        
                    } else if (inStream != null) {
                        // A png found by default, or a file with an explicit extension, gets
                        // "image/" plus that extension, e.g. "image/png".
                        if (setHeaders) {
                            response.setContentType(
                                    "image/" + resourceExt);
                        }
                    }
                } else if ((inStream == null) && resourceType.equals("js") &&
                        resourcePath.endsWith("/packageDoc"))
                    inStream = inStreamLoader.getResourceAsStream(
                            resourcePath);
                // doGet wraps this exception in a ServletException; the finally block below still
                // closes whatever was opened.
                if (inStream == null)
                    throw new FileNotFoundException(resourcePath);
                // Under ISO-8859-1, the default, each byte maps to exactly one char.
                reader = new InputStreamReader(inStream, _encoding);

                // With no writer passed in, the response writer is used. After that, the
                // response's output stream can no longer be used.
                if (outWriter == null)
                    outWriter = response.getWriter();

                // Write the prefix
                if (prefix != null)
                    outWriter.write(prefix);

                // The body is written for every direct load, and for indirect loads only outside
                // dev mode and only when the type is neither img nor css. In those other cases the
                // prefix tag stands in for the body.
                if (!indirect || (!_devMode && !resourceType.equals(
                        "img") && !resourceType.equals("css"))) {
                    if (isVM) {
                        // Each render builds and initializes a new engine. Templates loaded by
                        // name go through VelocityLoader with the component class loader, so they
                        // resolve from the same class path.
                        VelocityEngine engine = new VelocityEngine();
                        engine.setProperty("runtime.log.logsystem",
                                new VelocityLogger());
                        engine.setProperty(
                                "webcomponent.resource.loader.class",
                                "com.garteren.webcomponent.common.VelocityLoader");
                        engine.setProperty(
                                "webcomponent.resource.loader.classLoader",
                                _componentLoader);
                        engine.setProperty("resource.loader", "webcomponent");
                        engine.init();
                        // Templates see servletPath, util, html, id (taken from the same Util
                        // instance), importer, and params.
                        VelocityContext context = new VelocityContext();
                        context.put("servletPath", servletPath);
                        Util util = new Util();
                        context.put("util", util);
                        HTML html = new HTML(request, response, servletPath);
                        context.put("html", html);
                        context.put("id", util.getId());
                        context.put("importer", new Importer(this));

                        // Add parameters
                        Enumeration paramNames = request.getParameterNames();
                        JSONObject params = new JSONObject();
                        while (paramNames.hasMoreElements()) {
                            String paramName = (String) paramNames.nextElement();
                            String[] values = request.getParameterValues(paramName);
                            for (int i = 0; i < values.length; i++)
                                params.accumulate(paramName, values[i]);
                        }
                        context.put("params", params);

                        // "<path>.vm" is the name Velocity reports for this template, since the
                        // text itself comes from the reader.
                        engine.evaluate(context, outWriter, resourcePath +
                            ".vm", reader);
                    } else {
                        // Plain files are copied in 8192-char chunks.
                        char[] readBuffer = new char[BUFFER_SIZE];
                        int length;
                        while ((length = reader.read(readBuffer)) != -1)
                            outWriter.write(readBuffer, 0, length);
                    }
                }

                // Write the suffix
                if (suffix != null)
                    outWriter.write(suffix);

                // The registered suffix is written after the once-guard's closing brace, so it
                // runs each time the resource is emitted. Environment settings are added only when
                // a non-empty suffix is registered, and that work happens while the map's lock is
                // held.
                synchronized (_resourceSuffixes) {
                    suffix = (String) _resourceSuffixes.get(resourcePath);
                    if (suffix != null && suffix.length() > 0) {
                        suffix = tryAppendAzureCode(suffix, request);
                    }
                }
                if (suffix != null)
                    outWriter.write(suffix);

            }

        } finally {
            // Errors on close are ignored so that any exception from the body reaches the caller
            // unchanged. Closing the reader also closes the stream, and closing that stream again
            // has no further effect.
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                }
            if (inStream != null)
                try {
                    inStream.close();
                } catch (Exception e) {
                }
        }
    }
    
    /**
     * True for null, empty, or whitespace-only strings.
     */
    private static boolean isNullOrWhitespace(String s) {
        return (s == null || s.trim().length() < 1);
    }
    
    /**
     * Returns the suffix unchanged unless the xsaas-environment header is non-blank.
     */
    private String tryAppendAzureCode(String suffix, HttpServletRequest request) {
        String env = request.getHeader("xsaas-environment");
        if (isNullOrWhitespace(env))
            return suffix;

        // The host gets the forwarded protocol as its scheme, or "http" when that header is blank.
        String host = request.getHeader("X-Forwarded-Host");
        String proto = request.getHeader("X-Forwarded-Proto");
        String token = request.getHeader("xsaas-token");

        if (!isNullOrWhitespace(host)) {
            host = (isNullOrWhitespace(proto) ? "http" : proto) + "://" + host;
        }
                
        // Both a host and a token are required. The token is trimmed and one pair of surrounding
        // double quotes is removed, so "\"abc\"" becomes "abc", while a lone "\"" stays as it is
        // because of the length check.
        if (!isNullOrWhitespace(host) && !isNullOrWhitespace(token)) {
            token = token.trim();
            if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\""))
                token = token.substring(1, token.length() - 1);
            suffix += "qxp.core.ServerSettings.serverPathPrefix=\"" + escapeJavaScriptString(getAjaxForegroundUrl(host)) + "\";";
            suffix += "com.garteren.webcomponent.map.RequestBuilder.X_TOKEN=\"" + escapeJavaScriptString(token) + "\";";
        }
        
        return suffix;
    }

    private static String escapeJavaScriptString(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int j = hex.length(); j < 4; j++)
                            sb.append('0');
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
    
    /**
     * The webapp name is the last segment of the context's real path, with backslashes turned into
     * slashes first. For example "C:\\apps\\maps" gives "maps". When the context or its real path
     * is null, the name is "ajaxmaps".
     */
    private String getAjaxForegroundUrl(String url) {
        String path = "ajaxmaps";
        
        ServletContext context = getServletContext();
        if (context != null) {
            String realPath = context.getRealPath("");
            if (realPath != null)
                path = realPath.replace('\\','/');
        }

        String webappName = path.replaceAll("^.*/", "");
        
        url = url.replaceAll("http://", "https://");
        url = url.replaceAll("://[^-]+", "://ajaxfg");
        url = url.replaceAll("[/]*$", "");
        return url + "/" + webappName;
    }

    /**
     * A path passes only if PathCheck.pathOK accepts it and it starts with one of the eight type
     * prefixes. "file/" is not among them, so doGet checks file paths on their own.
     */
    private boolean checkResourcePath(String resourcePath) {

        // Valid path?
        if (!PathCheck.pathOK(resourcePath)) {
            return false;
        }

        if (!(resourcePath.startsWith("html/") || resourcePath.startsWith(
                "js/") || resourcePath.startsWith("css/") || resourcePath.startsWith(
                "jslib/") || resourcePath.startsWith("img/") || resourcePath.startsWith(
                "import/") || resourcePath.startsWith("script/") ||
                resourcePath.startsWith("swf/")
                )) {
            return false;
        }

        return true;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        // These thread locals must be set before any loadResource call, since it reads them. The
        // finally block clears them so a pooled thread keeps nothing from this request.
        _currentRequest.set(request);
        _currentResponse.set(response);
        _loadedResources.set(new HashMap());

        // Path info is taken from the include attribute first, then the forward attribute, then
        // the request.
        String pathInfo = (String) request.getAttribute(
                "javax.servlet.include.path_info");
        if (pathInfo == null)
            pathInfo = (String) request.getAttribute(
                    "javax.servlet.forward.path_info");
        if (pathInfo == null)
            pathInfo = request.getPathInfo();
        if (pathInfo == null)
            throw new ServletException("Illegal path");

        String resourcePath = pathInfo;

        // Check whether there is a session parameter, which should
        // be ignored
        int pos = resourcePath.indexOf(";jsessionid");
        // Cuts off ";jsessionid=..." added by URL rewriting, which would otherwise become part of
        // the resource name.
        if (pos != -1)
            resourcePath = resourcePath.substring(0, pos);

        if (resourcePath.startsWith("/"))
            resourcePath = resourcePath.substring(1);
        
        // A file path passes only if it starts with an allowed prefix and the rest after that
        // prefix passes PathCheck. If no prefix matches, the loop ends with i equal to the list
        // size and the request is refused. With an empty list, every file path is refused.
        if (resourcePath.startsWith("file/")) {
            String fileURL = resourcePath.substring(5);
            int i = 0;
            for (i = 0; i < _allowedPaths.size(); i++) {
                String test = (String)_allowedPaths.get(i);
                if (!fileURL.startsWith(test)) continue;
                System.out.println("Testing: " + fileURL);
                if (PathCheck.pathOK(fileURL.substring(test.length()))) break;
            }
            if (i == _allowedPaths.size()) {
                throw new ServletException("Illegal path");
            }
                
        } else if (!resourcePath.startsWith("import/") && !checkResourcePath(resourcePath)) {
            throw new ServletException("Illegal path");
        }

        try {
            // "import/js/a/B,css/a/c" yields two entries, each checked and loaded indirectly into
            // the one response. Entries repeated in the list are emitted once, because all of them
            // share the request's map of loaded paths.
            if (resourcePath.startsWith("import/")) { // Import
                final StringTokenizer st = new StringTokenizer(
                        resourcePath.substring(7), ",");
                boolean setHeaders = true;
                while (st.hasMoreTokens()) {
                    final String importPath = st.nextToken().trim();

                    if (importPath.length() > 0) {

                        // Valid path?
                        if (!checkResourcePath(importPath))
                            throw new ServletException("Illegal path");


                        try {
                            loadResource(importPath, setHeaders, null, true);
                            // Only the first successful load sets headers, so that resource
                            // decides the content type and caching of the whole import response.
                            setHeaders = false;
                        } catch (Exception e) {
                            // Only names separated by spaces are tried again one by one
                            if (importPath.indexOf(' ') == -1)
                                throw new ServletException("Cannot load the resource '" +
                                        importPath + "' from the class path", e);
                            // Each space-separated part is checked and loaded on its own; the
                            // first part that fails ends the request.
                            final StringTokenizer partTokenizer = new StringTokenizer(
                                    importPath, " ");
                            while (partTokenizer.hasMoreTokens()) {
                                final String importPart = partTokenizer.nextToken().trim();
                                if (importPart.length() > 0) {

                                    // Valid path?
                                    if (!checkResourcePath(importPart))
                                        throw new ServletException("Illegal path");

                                    try {
                                        loadResource(
                                                importPart, setHeaders, null,
                                                true);
                                        setHeaders = false;
                                    } catch (Exception ex) {
                                        throw new ServletException(
                                                "Cannot load the resource '" +
                                                importPart +
                                                "' from the class path", ex);
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                try {
                    // A single resource is loaded directly, with headers set.
                    loadResource(resourcePath, true, null, false);
                } catch (Exception e) {
                    throw new ServletException(
                            "Cannot load the resource '" + resourcePath +
                            "' from the class path", e);
                }
            }
        } finally {
            // Cleared even when loading failed, so loadResource cannot pick up stale state on a
            // reused thread.
            _currentRequest.set(null);
            _currentResponse.set(null);
            _loadedResources.set(null);
        }
    }

}
