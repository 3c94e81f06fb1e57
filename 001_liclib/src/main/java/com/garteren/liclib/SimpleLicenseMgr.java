package com.garteren.liclib;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * The access point for using existing licenses.
 *  
 * A plug-in can retrieve it's own license settings via the name of it's module ID.
 * Hence a license supports an arbitrary list of settings for every such module.
 * 
 *
 */
public class SimpleLicenseMgr implements IContextLicense {
  
  private static final Category log = Category.getInstance(SimpleLicenseMgr.class);
  
  /**
   * Priorities for license messages. Once initialize is called without logging, all three are set
   * to DEBUG and are never raised again.
   */
  private static Priority infoPrio = Priority.INFO;
  private static Priority warnPrio = Priority.WARN;
  private static Priority errorPrio = Priority.ERROR;

  //the only instance of self-reference
  private static SimpleLicenseMgr inst = null;

  //the one and only instance
  public static ISimpleLicense getInstance() {
    // Null until initialize has created the manager.
    return inst;
  }
  
  /**
   * Controlled creation of our singleton.
   * 
   * @param filename license file with absolute or relative name
   * @throws LicensingException
   */
  public static ISimpleLicense initialize(String filename) throws LicensingException {
    // Context licenses are rejected and messages are logged at debug level only.
    return initialize(filename, false, false);
  }
  
  /**
   * Controlled creation of our singleton.
   * To enable logging the log4properties must be located and configured.
   * To enable logging specify the logging parameter accordingly.
   * 
   * @param filename license file with absolute or relative name
   * @param enableLogging whether the license messages are logged at their own priorities
   * @throws LicensingException
   */
  public static ISimpleLicense initialize(String filename, boolean enableLogging) throws LicensingException {
    return initialize(filename, false, enableLogging);
  }

  /**
   * Controlled creation of our singleton.
   * To enable logging the log4properties must be located and configured.
   * To enable logging specify the logging parameter accordingly.
   * 
   * @param filename license file with absolute or relative name
   * @param allowContext whether a license bound to a context is accepted
   * @param enableLogging whether the license messages are logged at their own priorities
   * @throws LicensingException
   */
  public static ISimpleLicense initialize(String filename, boolean allowContext, boolean enableLogging) throws LicensingException {
    // This changes the static priorities even when the instance already exists.
    if (!enableLogging) infoPrio = warnPrio = errorPrio = Priority.toPriority(Priority.DEBUG_INT);
    // Only the first call reads the file. Later calls return the existing instance and ignore the
    // filename and allowContext.
    if (inst==null) {
      File licenseFile = new File(filename);
      if (!licenseFile.exists() || !licenseFile.canRead()) throw new LicensingException(Constants.LIC_FILE_ERROR);
      inst = new SimpleLicenseMgr(licenseFile);
      // The expiry check runs before the context check, so an expired context license reports
      // LIC_EXPIRED.
      Calendar expDate = inst.getExpiryDate();
      Calendar curDate = Calendar.getInstance();
      if (expDate.before(curDate)) throw new LicensingException(Constants.LIC_EXPIRED);
      if (inst.hasContext() && !allowContext) throw new LicensingException(Constants.LIC_INVALID_CONTEXT);
      inst.validate();
    }
    return inst;
  }

  private LicenseData data;

  /**
   * A failure while reading or decoding is logged at debug level and rethrown unchanged.
   */
  SimpleLicenseMgr(File licenseFile) throws LicensingException {
    try {
      log.debug("reading license file "+licenseFile.getAbsolutePath()+"...");
      data = LicenseFileDecoder.decode(licenseFile.getAbsolutePath());
      log.debug("... done reading license file");
    } catch (LicensingException le) {
      log.debug("error reading license file: "+
                le.getErrorCode()+"/"+le.getErrorMsg());
      throw le;
    }
  }
  
  /**
   * Use this Constructor only in special cases, for example in the context-session.
   */
  SimpleLicenseMgr() {
    data = new LicenseData();
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#getLicenseInfo(java.lang.String, java.lang.String, boolean)
   */
  public boolean getLicenseInfo(String moduleId, String key,
                                boolean defaultValue) {
    return data.getBool(moduleId, key, defaultValue);
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#getLicenseInfo(java.lang.String, java.lang.String, int)
   */
  public int getLicenseInfo(String moduleId, String key, int defaultValue) {
    return data.getInt(moduleId, key, defaultValue);
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#getLicenseInfo(java.lang.String, java.lang.String, java.lang.String)
   */
  public String getLicenseInfo(String moduleId, String key, String defaultValue) {
    return data.getString(moduleId, key, defaultValue);
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#getLicenseInfo(java.lang.String, java.lang.String, java.lang.String[])
   */
  public String[] getLicenseInfo(String moduleId, String key,
                                 String[] defaultValue) {
    return data.getStrings(moduleId, key, defaultValue);
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#getLicenseInfo(java.lang.String, java.lang.String, int[])
   */
  public int[] getLicenseInfo(String moduleId, String key, int[] defaultValue) {
    return data.getInts(moduleId, key, defaultValue);
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#getModules()
   */
  public String[] getModules() {
    return data.getModules();
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#getKeys(java.lang.String)
   */
  public String[] getKeys(String moduleId) {
    return data.getKeys(moduleId);
  }

  /* (non-Javadoc)
   * @see com.garteren.liclib.ISimpleLicense#validate()
   */
  public void validate() throws LicensingException {
    // Checks in order: expiry, then a "*" entry in hostList, then the machine's addresses.
    // hostList entries are separated by "," or ";" and trimmed.
    Calendar now = Calendar.getInstance();
    // check for expiredate
    //
    Calendar exp = getExpiryDate();
    if (exp.before(now)) {
      throw new LicensingException(Constants.LIC_EXPIRED);
    }
    // Check for wildcard
    //
    String hostList = data.hostList;
    String[] allowedHostsTmp = hostList.replaceAll(";", ",").split("\\,");
    ArrayList allHstTmp = new ArrayList();
    for (int i=0; i<allowedHostsTmp.length; i++) {
      String hst = allowedHostsTmp[i].trim();
      // A "*" entry ends validation successfully when the license expires within six months from
      // now or hasValidPartnerKey holds. Otherwise only messages are logged and the remaining
      // entries are still checked.
      if ("*".equals(hst)) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 6);
        // a wild-card is accepted without host check only for licenses expiring
        // within six months or with a valid partner key
        if (!getExpiryDate().before(cal) && !hasValidPartnerKey()) {
          log.log(errorPrio, "using a long-time wild-card license is only valid in ACME intranet");
          log.log(errorPrio, "or in combination with a valid partner key");
          log.log(errorPrio, "either you need a non-wildcard license or an extended trial period");
        } else {
          // license expiry date is near enough or we have a valid partner key
          // -> no host check necessary
          return;
        }
      } else allHstTmp.add(hst);
    } // for
    // check against the real host
    //
    String[] allowedHosts = new String[allHstTmp.size()];
    allHstTmp.toArray(allowedHosts);
    boolean isAllowed = false;
    try {
      // collect the addresses of all network interfaces
      ArrayList addrs = new ArrayList();
      for (Enumeration nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements(); ) {
        NetworkInterface ni = (NetworkInterface)nis.nextElement();
        for (Enumeration ae = ni.getInetAddresses(); ae.hasMoreElements(); ) {
          InetAddress addr = (InetAddress)ae.nextElement();
          // skip loopback and link-local (APIPA 169.254.xxx.xxx) addresses
          if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
            addrs.add(addr);
          }
        }
      }
      // Each address is tested against the entries until one matches; once isAllowed is true it
      // stays true.
      if (addrs.size()!=0) {
        for (Iterator it = addrs.iterator(); it.hasNext(); ) {
          InetAddress addr = (InetAddress)it.next();
          String ip = addr.getHostAddress();
          for (int i=0; i<allowedHosts.length && !isAllowed; i++) {
            // "no-net" applies only when the machine has no usable address.
            if ("no-net".equals(allowedHosts[i].trim())) continue;
            String matchExp = "^"+allowedHosts[i].trim().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*")+"$";
            // A full match turns the address into "YES"; any other address is returned unchanged.
            String allowed = ip.replaceAll(matchExp, "YES");
            isAllowed = "YES".equals(allowed);
            log.debug("matching: "+ip+" against regular expression "+matchExp+"  -> "+allowed);
            log.debug("-> "+isAllowed);
          }
        }
      } else {
        // disconnect mode or not filled results in array length of 0
        // -> check if no-net is allowed
        for (int i=0; i<allowedHosts.length && !isAllowed; i++) {
          // Only a "no-net" entry, in any case, admits a machine without usable addresses.
          isAllowed = "no-net".equalsIgnoreCase(allowedHosts[i]);
        }
      }
    } catch (SocketException se) {
      // Failing to list the network interfaces counts as an invalid host.
      throw new LicensingException(Constants.LIC_INVALID_HOST);
    }
    if (!isAllowed) {
      log.log(errorPrio, "invalid host");
      throw new LicensingException(Constants.LIC_INVALID_HOST);
    }
  }

  /**
   * True when the internal host name resolves to a site-local address, or when the license has a
   * non-empty partner.key. An unresolvable name is ignored. The name lookup is repeated on every
   * call.
   */
  private boolean hasValidPartnerKey() {
		try {
			InetAddress ia = InetAddress.getByName("intranet-host.example");
			if (ia!=null && ia.isSiteLocalAddress()) {
				// the internal host resolves to a site-local address: we are in the company network
				log.log(warnPrio, "using acme intranet license");
				return true;
			}
		} 
		catch (UnknownHostException e) {}
  	String partnerKey = data.partnerKey;
  	if (partnerKey != null && partnerKey.length() >= 1) {
      log.log(infoPrio, "partner license created for "+partnerKey);
      return true;
  	}
  	return false;
  }
  
  /**
   * Expects eight digits: year, month and day. The result is midnight of that day in the default
   * time zone. On a parse error it prints to stderr and returns null.
   */
  private Calendar getCalFromStr(String s) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    try {
      Calendar res = Calendar.getInstance();
      Date date = sdf.parse(s);
      res.setTime(date);
      return res;
    } catch (ParseException pe) {
      System.err.println("error parsing date "+s);
    }
    return null;
  }
  
	/**
	 * @return the date of the license.
	 */
	public Calendar getDate() {
    return getCalFromStr(data.infoDate);
	}

	/**
	 * @return the person who created the license file.
	 */
	public String getEditor() {
		return data.infoEditor;
	}

	/**
	 * @return the id (a.k.a. product name) of the license.
	 */
	public String getID() {
		return data.infoID;
	}

	/**
	 * @return the version of the license.
	 */
	public Version getVersion() {
		return data.getVersion();
	}
	
	/**
	 * @return the expiry date of the license.
	 */
	public Calendar getExpiryDate() {
    // Since the time is midnight, validate treats the license as expired from the start of its
    // expiry day.
    return getCalFromStr(data.expiryDate);
	}
	
	/**
	 * @return the content of the license file.
	 * Could be useful for display somewhere (e.g. an about box).
	 */
	public String[] getRawContent() {
		// Returns the array held by LicenseData. For a context license the key line is masked.
		return data.rawContent;
	}


	/**
	 * @return the name of the context to which this license is bound.
	 */
  public String getContextName() {
    return data.contextName;
  }
  
  /**
   * @return the context key of the context to which this license is bound.
   *         (or some random string to identify the license)
   */
  public String getContextKey() {
    return data.contextKey;
  }
  
  /**
   * @return true if the license is bound to a context name, otherwise false.
   */
	public boolean hasContext() {
    // Taken from bit 0x80 of the version char in the license file.
    return data.context;
  }
	
}
