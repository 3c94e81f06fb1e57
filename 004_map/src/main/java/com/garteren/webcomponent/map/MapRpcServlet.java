/*
 * Qooxdoo RPC servlet that takes its config, logger and authenticator from servlet context
 * attributes in init, so those attributes must be in place before init runs. Each GET or POST
 * binds the request and response to the current thread for the static servletInclude, may add a
 * session-id header, and then delegates to the parent servlet. handleRPC authenticates each RPC
 * call before dispatch when an authenticator exists. getServiceInstance treats the print service
 * specially: it tracks the print request ids of each session and drops the oldest stored instances
 * beyond the configured maximum.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.authentication.Authenticator;
import com.garteren.webcomponent.map.log.MapLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.qooxdoo.rpc.RpcServlet;
import net.sf.qooxdoo.rpc.Service;

public class MapRpcServlet extends RpcServlet {
	final static private long serialVersionUID = 5742962713407738004L;

	CascadedConfig mConfig;
	MapLogger mLogger;
	Authenticator mAuthenticator;

	String mRemoteProtocol;
	String mRemoteHost;
	int mRemotePort;
	String mRemotePath;
	String mCustomSessionIdHeader;
	String mCustomSessionIdValue;

	int mMaxPrintImages;

	/**
	 * Thread-local slots holding this thread's request and response, set at the start of doGet and
	 * doPost and removed at their end; servletInclude depends on them being set first.
	 */
	private static ThreadLocal mCurrentRequest = new ThreadLocal();
	private static ThreadLocal mCurrentResponse = new ThreadLocal();

	@Override
	public void init() throws ServletException {
		ServletContext ctx = getServletContext();
		// A missing config attribute makes the first getString call below fail with a
		// NullPointerException, and a missing logger fails on the first request.
		mConfig = (CascadedConfig)ctx.getAttribute("_ptv_map_cascadedConfig");
		mLogger = (MapLogger)ctx.getAttribute("_ptv_map_logger");
		mAuthenticator = (Authenticator)ctx.getAttribute("_ptv_map_authenticator");

		mRemoteProtocol = mConfig.getString("absoluteServerURL.protocol", null);
		mRemoteHost = mConfig.getString("absoluteServerURL.host", null);
		// -1 and the null defaults mean "not configured": URLCheck.getContextURL then uses the
		// request's own scheme, server name, port and context path.
		mRemotePort = mConfig.getInt("absoluteServerURL.port", -1);
		mRemotePath = mConfig.getString("absoluteServerURL.path", null);
		mCustomSessionIdHeader = mConfig.getString("customSessionIdHeader", null);
		// The value is passed through mLogger.fillLogPattern before it is sent, so the header
		// carries the filled-in pattern rather than this literal text.
		mCustomSessionIdValue = mConfig.getString("customSessionIdValue", "JSESSIONID=${sessionId};");

		// The default of 1 keeps only the most recent print request id per session; see the
		// eviction loop in getServiceInstance.
		mMaxPrintImages = mConfig.getInt("maxPrintImages", 1);
	}

	/**
	 * Retrieves the context URL of this application.
	 *
	 * @param req The HTTP request object
	 * @return The context URL
	 */
	protected String getContextURL(HttpServletRequest req) {
		return URLCheck.getContextURL(req, mRemoteProtocol, mRemoteHost, mRemotePort, mRemotePath);
	}

	protected String handleRPC(HttpServletRequest req, String rpcRequestContent) throws Exception {
		// Both flags are set on the request before authenticate is called. Without an
		// authenticator neither attribute is set and the call goes straight to the parent.
		if (mAuthenticator != null) {
			req.setAttribute("isBackgroundRequest", Boolean.FALSE);
			req.setAttribute("isRpcCall", Boolean.TRUE);
			mAuthenticator.authenticate(req);
		}
		return super.handleRPC(req, rpcRequestContent);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		mCurrentRequest.set(req);
		mCurrentResponse.set(res);
		mLogger.setCurrentRequest(req);

		// The header is added only when a header name is configured and checkReferrer accepts the
		// request.
		if (mCustomSessionIdHeader != null) {
			if (checkReferrer(req)) {
				res.setHeader(mCustomSessionIdHeader, mLogger.fillLogPattern(mCustomSessionIdValue));
			}
		}

		// The finally block clears both thread-local slots even when the parent throws, so a
		// reused container thread never sees an earlier request.
		try {
			super.doGet(req, res);
		} finally {
			mCurrentRequest.remove();
			mCurrentResponse.remove();
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		mCurrentRequest.set(req);
		mCurrentResponse.set(res);
		mLogger.setCurrentRequest(req);

		if (mCustomSessionIdHeader != null) {
			String contentType = req.getHeader("Content-Type");

			// indexOf == 0 means the Content-Type must start with the JSON type.
			// "application/json; charset=UTF-8" qualifies, while "text/plain" or a missing header
			// does not.
			if (checkReferrer(req) && contentType != null && contentType.indexOf("application/json") == 0) {
				res.setHeader(mCustomSessionIdHeader, mLogger.fillLogPattern(mCustomSessionIdValue));
			}
		}

		try {
			super.doPost(req, res);
		} finally {
			mCurrentRequest.remove();
			mCurrentResponse.remove();
		}
	}

	/**
	 * Outside doGet or doPost both slots are empty, and req.getRequestDispatcher then throws a
	 * NullPointerException.
	 */
	public static void servletInclude(String url) throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest)mCurrentRequest.get();
		HttpServletResponse res = (HttpServletResponse)mCurrentResponse.get();
		req.getRequestDispatcher(url).include(req, res);
	}

	public Service getServiceInstance(HttpSession session, String className, Object requestId, Class defaultClass) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
		if (!"com.garteren.webcomponent.map.printing.PrintService".equals(className)) {
			return super.getServiceInstance(session, className, requestId, defaultClass);
		}

		// for PrintService only
		Service result;

		// Locking on RpcServlet.class makes lookup, count reset and list update one step across
		// all sessions and threads.
		synchronized (RpcServlet.class) {
			// A null id becomes "", so it is stored once in the list and gives the key suffix
			// className + "/".
			if (requestId == null) {
				requestId = "";
			}

			result = super.getServiceInstance(session, className, requestId, defaultClass);

			// ensure that another instance of the service can be requested from qooxdoo for later doPrint() calls
			session.removeAttribute("rpc.instancecount." + className);

			// remove old image from session if more than mMaxPrintImages images are in the session
			ArrayList knownPrintIdsList = (ArrayList)session.getAttribute("_ptv_map_printServiceIds");
			if (knownPrintIdsList == null) {
				knownPrintIdsList = new ArrayList();
				session.setAttribute("_ptv_map_printServiceIds", knownPrintIdsList);
			}

			// Example with mMaxPrintImages = 2 and list [a, b]: new id c gives [a, b, c]. Size 3 >
			// 2, so a is removed along with session attribute className + "/a". An id already in
			// the list causes no eviction.
			if (!knownPrintIdsList.contains(requestId)) {
				// this one is new
				knownPrintIdsList.add(requestId);

				while (knownPrintIdsList.size() > mMaxPrintImages) {
					Object firstId = knownPrintIdsList.remove(0);
					session.removeAttribute(className + "/" + firstId);
				}
			}
		}

		return result;
	}
}
