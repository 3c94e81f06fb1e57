/*
 * HttpClient that adds a hard wall-clock limit on top of the socket timeout. When the limit is
 * non-zero, executeMethod registers the method with one shared daemon thread. That thread wakes
 * every second and aborts any method older than its limit, and the method is unregistered after a
 * normal return. All access to the shared task list holds the TimeoutThread.class lock.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;

public class TimeoutHttpClient extends HttpClient {
	private static class HttpTask {
		public HttpMethod request;
		public long timeout;
		public long startTime;

		public HttpTask(HttpMethod request, long timeout) {
			this.request = request;
			this.timeout = timeout;
			this.startTime = System.currentTimeMillis();
		}
	}

	private static class TimeoutThread implements Runnable {
		private ArrayList mHttpTasks = new ArrayList();

		public void addHttpRequest(HttpMethod method, long timeout) {
			HttpTask task = new HttpTask(method, timeout);
			mHttpTasks.add(task);
		}

		public void removeHttpRequest(HttpMethod method) {
			int len = mHttpTasks.size();

			for (int i=0; i<len; i++) {
				HttpTask task = (HttpTask)mHttpTasks.get(i);
				if (task.request == method) {
					mHttpTasks.remove(i);
					break;
				}
			}
		}

		public void run() {
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				synchronized (TimeoutThread.class) {
					long now = System.currentTimeMillis();

					int i=0;
					while (i<mHttpTasks.size()) {
						int size = mHttpTasks.size();
						int j;
						for (j=i; j<size; j++) {
							HttpTask task = (HttpTask)mHttpTasks.get(j);
							long diff = now - task.startTime;

							// A negative diff, caused by the clock moving backwards, also aborts
							// the task.
							if (diff < 0 || diff > task.timeout) {
								// kill this
								task.request.abort();
								// After removal the next task moves down to index j. The break
								// hands j back to the outer loop, which resumes there, and the
								// scan ends once j reaches the size.
								mHttpTasks.remove(j);
								break; // so that j stays for next run
							}
						}
						i = j;
					}
				}
			}
		}
	}

	/**
	 * One checker thread for the whole class, created on the first executeMethod call with a
	 * non-zero limit.
	 */
	private static TimeoutThread mmTimeoutThread = null;
	private long mTimeout = 0;

	public TimeoutHttpClient(HttpConnectionManager manager, CascadedConfig config, boolean custom) throws ServletException {
		super(manager);
		if (custom) {
			mTimeout = config.getInt("customProviderHttpHardTimeout", 0);
			// The socket timeout is set on the connection manager's params, so it applies to every
			// client that shares this manager. Zero limits from the config disable the hard
			// timeout.
			manager.getParams().setSoTimeout(config.getInt("customProviderHttpSoTimeout", 0));
		} else {
			mTimeout = config.getInt("httpHardTimeout", 0);
			manager.getParams().setSoTimeout(config.getInt("httpSoTimeout", 0));
		}
	}

	public TimeoutHttpClient(HttpConnectionManager manager, CascadedConfig config) throws ServletException {
		this(manager, config, false);
	}

	public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException, HttpException {
		if (mTimeout != 0) {
			synchronized (TimeoutThread.class) {
				if (mmTimeoutThread == null) {
					mmTimeoutThread = new TimeoutThread();
					Thread t = new Thread(mmTimeoutThread, "httpTimeoutCheck");
					t.setDaemon(true);
					t.start();
				}
				mmTimeoutThread.addHttpRequest(method, mTimeout);
			}
		}

		int code = super.executeMethod(hostconfig, method, state);

		if (mTimeout != 0) {
			synchronized (TimeoutThread.class) {
				mmTimeoutThread.removeHttpRequest(method);
			}
		}

		return code;
	}
}
