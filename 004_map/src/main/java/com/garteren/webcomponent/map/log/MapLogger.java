package com.garteren.webcomponent.map.log;

import com.garteren.webcomponent.common.log.WebcomponentLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Log Facade.
 * <p>
 * This facade abstracts the actual logging implementation from
 * the business logic. That is, switching to another logging implementation
 * only requires to subclass this class and override the logging methods.
 * <p>
 * In addition, <tt>{@link #fillLogPattern}</tt> replaces certain placeholders in a
 * given string. This is used to log several parameters of the requests that
 * caused an exception or error.
 */
public class MapLogger extends WebcomponentLogger {

    //--------------------------------------------------------------------------
    // Private variable directives
    //--------------------------------------------------------------------------

    /** Stores the current request as thread-local variable */
    private ThreadLocal mCurrentRequest = new ThreadLocal();

    /** Stores the regex that finds placeholders in the log pattern */
    protected Pattern mLogPatternRegex;

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    /**
     * Sets the current request for this thread.
     * Must be reset to <tt>null</tt> after the request has been served.
     */
    public void setCurrentRequest(HttpServletRequest request) {
        // The request is kept per thread, so requests served at the same time on other threads
        // each see their own. Setting null afterwards stops a pooled thread from keeping the
        // previous request.
        mCurrentRequest.set(request);
    }

    /**
     * Retrieves the current request.
     */
    protected HttpServletRequest getCurrentRequest() {
        return (HttpServletRequest) mCurrentRequest.get();
    }

    /**
     * Replaces placeholders (in format ${...}) with certain values from the
     * current request. The following placeholders are allowed:
     * <ul>
     * <li>request.xyz: Value of request attribute named xyz
     * <li>clientLogInfo: Logging info posted by the frontend
     * <li>sessionId: Current session id
     * <li>host: Host name of the current request
     * </ul>
     * Any other values are left untouched.
     */
    public String fillLogPattern(String logPattern) {
        if (mLogPatternRegex == null) {
            // Matches ${name} with at least one character between the braces; group 1 holds the
            // name. The pattern is compiled on first use.
            mLogPatternRegex = Pattern.compile("\\$\\{([^\\}]+)\\}");
        }
        int lastPos = 0;
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = mLogPatternRegex.matcher(logPattern);
        // Searching resumes at the end of the previous match, so text inserted for one placeholder
        // is never scanned again.
        while (matcher.find(lastPos)) {
            buffer.append(logPattern.substring(lastPos, matcher.start()));
            String varName = matcher.group(1);
            String value;
            if (varName.equals("clientLogInfo")) {
                // Every known placeholder reads the request set for this thread, so
                // setCurrentRequest must have been called with a non-null request.
                value = getCurrentRequest().getParameter("loggingInfo");
            } else if (varName.equals("sessionId")) {
                value = getCurrentRequest().getSession().getId();
            } else if (varName.equals("host")) {
                value = getCurrentRequest().getServerName();
            } else if (varName.startsWith("request.")) {
                // The "request." prefix is 8 characters, so "${request.user}" reads attribute
                // "user". A missing attribute is written as the text "null", not as empty text.
                value = "" + getCurrentRequest().getAttribute(varName.substring(8));
            } else {
                // Unknown names are written back unchanged, so "${foo}" stays "${foo}".
                value = "${" + varName + "}";
            }
            // A null value, such as clientLogInfo with no loggingInfo parameter, adds nothing.
            buffer.append(value != null ? value : "");
            lastPos = matcher.end();
        }
        // Appends the text after the last placeholder, or the whole string when there is none.
        buffer.append(logPattern.substring(lastPos, logPattern.length()));
        return buffer.toString();
    }

    /**
     * Writes the posted loggingInfo with the session id in brackets, e.g. "[abc] text".
     * getSession() creates a session if the request has none.
     */
    public final void logInfo(HttpServletRequest request) {
        String sessionId = request.getSession().getId();
        String loggingInfo = request.getParameter("loggingInfo");
        if (loggingInfo == null) {
            info("[" + sessionId + "] No logging info");
        } else {
            info("[" + sessionId + "] " + loggingInfo);
        }
    }

    /** {@inheritDoc} */
    public void error(String msg) {
        // Both error variants log here as warnings and drop the exception; JavaLoggingMapLogger
        // overrides both to log at SEVERE.
        warn(msg);
    }

    /** {@inheritDoc} */
    public void error(String msg, Exception ex) {
        warn(msg);
    }
}
