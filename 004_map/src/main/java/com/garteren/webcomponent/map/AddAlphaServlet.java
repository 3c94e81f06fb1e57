/*
 * Serves a remote image as a GIF in which one color, given as hex in "tc", becomes transparent.
 * The "url" parameter is first checked against the site configuration. The image is then
 * downloaded with a fresh HttpClient, filtered pixel by pixel, and encoded straight into the
 * response stream.
 */
package com.garteren.webcomponent.map;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.garteren.webcomponent.common.CascadedConfig;

import net.jmge.gif.Gif89Encoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class AddAlphaServlet extends HttpServlet {
    static final long serialVersionUID = 4711L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        String url = request.getParameter("url");
        System.out.println(url);
        url = checkURL(url, request);
        try {
            // HttpClient receiving the front image
            HttpClient httpClient = new HttpClient();
            GetMethod getMethod = new GetMethod(url);
            byte[] responseBody;
            // The whole body is read into memory before the connection is released, so the image
            // is decoded from bytes rather than from a live stream.
            try {
                httpClient.executeMethod(getMethod);
                responseBody = getMethod.getResponseBody();
            } finally {
                getMethod.releaseConnection();
            }
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Image img = toolkit.createImage(responseBody);
            // For example, "ff00ff" parses to 0xff00ff. A missing or non-hex value throws, and the
            // catch below wraps it in a ServletException.
            final int tc = Integer.parseInt(request.getParameter("tc"), 16);
            // pixels of the transparent color lose their alpha
            ImageFilter filter = new RGBImageFilter() {
                public int filterRGB(int x, int y, int rgb) {
                    // Only the low 24 RGB bits are compared, so the source pixel's alpha does not
                    // matter. For a six-digit tc, the returned value has a zero alpha byte.
                    if ((rgb & 0xffffff) == tc)
                        return tc;
                    else
                        return rgb;
                }
            };
            ImageProducer producer = new FilteredImageSource(img.getSource(), filter);
            img = toolkit.createImage(producer);
            Gif89Encoder gifenc = new Gif89Encoder(img);
            gifenc.encode(response.getOutputStream());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Returns the URL to fetch, or throws when it is not allowed. Without the shared config
     * attribute, every URL is rejected.
     */
    private String checkURL(String url, HttpServletRequest request) throws ServletException {
        CascadedConfig config = (CascadedConfig) getServletContext().getAttribute("_ptv_map_cascadedConfig");
        if (config == null) {
            throw new ServletException("Unsupported URL: " + url);
        }
        // Unchecked access returns the URL as given, skipping the prefix check.
        if (config.getBoolean("uncheckedRemoteAccess", false)) {
            return url;
        }
        String[] allowedURLPrefixes = URLCheck.getURLPrefixList(config.getString("allowedRemoteURLPrefixes", null));
        boolean allowLocalURLs = config.getBoolean("allowHttpAccessToLocalWebApp", true);
        // The current request is passed only when local web-app URLs are allowed. The URL
        // returned, which may differ from the input, is the one fetched, and null means rejected.
        String actualURL = URLCheck.urlOK(url, allowedURLPrefixes, allowLocalURLs ? request : null,
                config.getString("absoluteServerURL.protocol", null), config.getString("absoluteServerURL.host", null),
                config.getInt("absoluteServerURL.port", -1), config.getString("absoluteServerURL.path", null));
        if (actualURL == null) {
            throw new ServletException("Unsupported URL: " + url + " (Is allowedRemoteURLPrefixes configured correctly?)");
        }
        return actualURL;
    }
}
