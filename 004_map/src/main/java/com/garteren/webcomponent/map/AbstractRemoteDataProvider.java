/*
 * Fetches remote data over HTTP for a map area. It takes the URL from the second '$'-separated
 * field of the category, fills the bounding box and image size into placeholders, and runs a GET.
 * Decoding the response is left to the subclass through getDataFromResponse. setMapLogger must be
 * called before setHttpClient, which logs through the logger.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.map.log.MapLogger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public abstract class AbstractRemoteDataProvider implements RemoteHttpClient, MapLogging {
    private HttpClient client;
    protected MapLogger mMapLogger;

    public void setHttpClient(HttpClient hc) {
        mMapLogger.debug("setting http client to: " + hc);
        client = hc;
    }

    public void setMapLogger(MapLogger logger) {
        mMapLogger = logger;
    }

    /**
     * Every failure, including a non-200 status, reaches the outer catch and comes back as a
     * RuntimeException.
     */
    public Object getRemoteData(String category, long left, long right, long top, long bottom, int width, int height) {
        String url = "unknown";
        try {

            // A category without '$' throws ArrayIndexOutOfBoundsException, which leaves the URL
            // empty.
            try {
                url = category.split("\\$")[1];
            } catch (Exception e) {
                url = "";
            }

            if (!url.toLowerCase().startsWith("http://")) {
                System.err.println("unable to retrieve url: \"" + url + "\"");
                System.err.println("url was extracted from category parameter: \"" + category + "\"");
            }

            // The order is left, top, right, bottom. For example, left=1, top=4, right=3, bottom=2
            // gives "1,4,3,2".
            String bboxStr = "" + left + "," + top + "," + right + "," + bottom;
            String imageSizeStr = "" + width + "," + height;

            url = url.replaceAll("COORDWIN", bboxStr);
            url = url.replaceAll("IMGSIZE", imageSizeStr);
            // "@@@" stands in for '&' because a raw '&' would end the category value.
            url = url.replaceAll("@@@", "&");

            mMapLogger.info("loading remote data from url: " + url);

            GetMethod getter = new GetMethod(url);
            try {

                client.executeMethod(getter);

                // The body is read before the status check, so the subclass also sees error
                // responses, whose result is then discarded.
                Object remoteData = getDataFromResponse(getter);

                if (getter.getStatusCode() != HttpStatus.SC_OK) {
                    String errMsg = "##### error receiving remote data from URL: " + url + ": " + getter.getStatusCode()
                            + " / " + getter.getStatusText();
                    mMapLogger.error(errMsg);
                    throw new Exception(errMsg);
                }
                return remoteData;
            } finally {
                // The connection goes back to the client's pool whether the call returned or
                // threw.
                getter.releaseConnection();
            }

        } catch (Exception ex) {
            System.err.println("error loading remote data from url: " + url);
            System.err.println("exception was: " + ex);
            ex.printStackTrace();
            throw new RuntimeException("error loading remote data from url: " + ex);
        }
    }

    protected abstract Object getDataFromResponse(HttpMethodBase httpMethod) throws Exception;

}
