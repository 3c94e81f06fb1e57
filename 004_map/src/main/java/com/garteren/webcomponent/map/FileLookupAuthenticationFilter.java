package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Implementation of AbstractAuthenticationFilter using a Java properties file to
 * retrieve authentication info.
 * <p>
 * The file contains key/value pairs consisting of authentication key (token) and
 * domain (host) and their respective user names.
 * <p>
 * The file is located according to the configuration properties given in the 
 * webcomponent.cfg file:
 * <p>
 * <ul>
 * <li>authfile.path       : path to the properties file
 * 					       if path is relative, the base directory is catalina.home
 * <li>authfile.reloadSecs : optional entry - reload interval in seconds
 * 					       checks if auth file has changed after this time period
 * <li>authfile.debug      : optional printouts to command output if value is true
 * </ul>
 * <p>
 * The properties file should be in Java properties syntax.<br>
 * Keys consist of token ";" domain, values consist of user name.
 */
public class FileLookupAuthenticationFilter 
	extends AbstractAuthenticationFilter {

	// configuration keys
	private static final String KEY_PATH = "authfile.path";
	private static final String KEY_INTERVAL = "authfile.reloadSecs";
	private static final String KEY_DEBUG = "authfile.debug";
	/**
	 * The reload interval is given in seconds in the configuration; lazyInit multiplies it by
	 * 1000, so the default of 30 becomes 30000 ms between modification checks.
	 */
	private static final int DEFAULT_RELOAD_SEC = 30;
	
	// configured path of auth file
	private String authfilePath;
	
	// auth file
	private File authfile;
	
	// contents of auth file
	private Properties authinfo;
	
	// enhanced output for debugging
	private boolean debug = false;
	
	// reload interval in milliseconds
	private long reloadInterval;
	
	/**
	 * This method must implement the lookup of the user name 
	 * which belongs to the combination of incoming token, referrerHost and ajaxHost.
	 * 
	 * @param token
	 * @param referrerHost
	 * @param ajaxHost
	 * @return null if parameters are not known as combination or else the user name
	 * 		   to be used for authentication when connecting to the routing
	 * 		   service. This may be an empty string.
	 */
	@Override
	synchronized 
	public String findUserByTokenAndDomains(String token, String referrerHost, String ajaxHost) {

		String user = null;
		
		if (debug)
			System.out.println("trying to find user identified by: '" + token + ";" + referrerHost + "' or '" + token + ";" + ajaxHost + "'...");

		// reload authentication file if modified
		reloadAuthFile();
		
		// try to find a user for referrer or ajax host
		user = authinfo.getProperty(token + ";" + referrerHost, null);
		// The referrer host wins when both keys are present; the ajax host is only consulted when
		// no entry exists for the referrer.
		if (user == null)
			user = authinfo.getProperty(token + ";" + ajaxHost, null);
		
		if (debug)
			System.err.println("...user = " + user);
		
		return user;
	}

	/**
	 * <p>
	 * If a FilterConfig is necessary in a derived class where AbstractAuthenticationFilter
	 * is the base class then this method is called by 
	 * AbstractAuthenticationFilter.init(fc). 
	 * </p>
	 *
	 * @param fc : filter configuration data
	 * @throws ServletException
	 */
	@Override
	synchronized
	public void lazyInit(FilterConfig fc) throws ServletException {
		
		CascadedConfig cfg = (CascadedConfig) fc.getServletContext().getAttribute("_ptv_map_cascadedConfig");
		// no configured path is taken as an unreadable file, which disables authentication below
		authfilePath = cfg.getString(KEY_PATH, "");
		// A configured value of 0 or below makes every lookup check the file's modification time.
		reloadInterval = 1000 * cfg.getInt(KEY_INTERVAL, DEFAULT_RELOAD_SEC);
		debug = cfg.getBoolean(KEY_DEBUG, false);
		
		authfile = new File(authfilePath);
		if (!authfile.isAbsolute()) {
			authfile = new File(System.getProperty("catalina.home"), authfilePath);
		}
		
		// When the file is unreadable, no load happens here and authinfo stays null, which
		// triggers the "authentication disabled" warning below.
		if (!authfile.exists() || !authfile.canRead() || !authfile.isFile()) {
			System.err.println("ERROR: Unable to read authentication file " + authfilePath);
			authfile = null;
		}
		else {
			reloadAuthFile();
		}
			
		if (authinfo == null) {
			System.err.println("WARNING: No authentication file specified");
			System.err.println("WARNING: Authentication will be disabled");
		}
		else {
			if (debug)
				System.out.println("loaded authentication file " + authfilePath);
		}
	}
	
	private long lastLoadTS = -1;

	/**
	 * Once the reload interval has passed, the auth file will be reloaded
	 * if it has been modified or has not been loaded yet.
	 */
	private void reloadAuthFile() {
		
		// reload interval check
		long now = System.currentTimeMillis();
		// Skips all file checks until reloadInterval has passed since the last load attempt;
		// lastLoadTS starts at -1, so the first call always proceeds.
		if (lastLoadTS > now - reloadInterval)
			return;
		
		// load if not yet loaded, or file has been changed
		authfile = new File(authfilePath);
		if (!authfile.isAbsolute()) {
			authfile = new File(System.getProperty("catalina.home"), authfilePath);
		}
		// lastModified returns 0 for a missing file, so a file that disappears after a successful
		// load is not reloaded and the old entries stay in use.
		if (authinfo == null || (authfile.lastModified() > lastLoadTS)) {
			
			System.out.println("reloading authentication info");

			if (authinfo == null)
				authinfo = new Properties();
			else
				authinfo.clear();
			
			try {
				// The timestamp is set before loading, so a failed read is not retried until both
				// the interval has passed and the file changes again.
				lastLoadTS = now;
				FileInputStream in = new FileInputStream(authfile);
				try {
					authinfo.load(in);
				} finally {
					in.close();
				}
				if (debug) {
					System.out.println("loaded authentication info: ");
					authinfo.list(System.out);
				}
			}
			catch (Exception e) {
				// After a failed load, authinfo may be empty or only partly filled, which leaves
				// lookups returning null for the missing keys.
				System.err.println("WARNING: Exception reading authentication file " + authfilePath + ": " + e);
			}
		}
	}
	

	/**
	 * Implements javax.servlet.Filter.
	 * Will do nothing as no resource had to be allocated in lazyInit.
	 */
	@Override
	synchronized 
	public void destroy() {}
}
