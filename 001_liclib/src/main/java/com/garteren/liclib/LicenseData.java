package com.garteren.liclib;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Category;

/**
 * Holds all our licensing data:
 *  <li>date: date of the license file creation</li>
 *  <li>id: product name of the license file</li>
 *  <li>editor: person that created the license file</li>
 *  <li>version: version of the product</li>
 *  <li>hostList: comma-separated list of hostnames (with optional * as wild-card
 *      that allow the use of this license</li>
 *  <li>expiryDate: last date of this license's validity</li>
 *  
 *  Optional:
 *  <li>context: The context name to which this license is bound (for example cadplan or
 *               a program name like cadcanim). To use a context name the license must
 *               also contain a key name - see contextKey. (Optional)</li>
 *  <li>contextKey: The context key for the context name from above (or some other string
 *                  to identify the license). (Optional)</li>
 *  
 *  A plug-in can retrieve it's own license settings via the name of it's module ID.
 *  Hence a license supports an arbitrary list of settings for every such module.
 * 
 *
 */
final class LicenseData {
  
  private static final Category log = Category.getInstance(LicenseData.class);
  
  // predefined items
  // =========================
  String infoDate;
  String infoID;
  String infoEditor;
  String infoVersion;
  /**
   * Set from bit 0x80 of the version char in the license file, not from a property. When true,
   * contextName and contextKey are both non-blank.
   */
  boolean context;
  String contextName;
  String contextKey;
  String hostList;
  String expiryDate;
  /**
   * Read from the property "partner.key". Null when that property is absent.
   */
  String partnerKey;
  // ============================
  
  private Properties rawValues;
  /**
   * Sorted sets, so getModules and getKeys return names in alphabetical order.
   */
  private Set moduleIds = new TreeSet();
  /**
   * Maps each module ID to a sorted Set of its keys.
   */
  private Hashtable moduleKeys = new Hashtable();
  String[] rawContent;
  
  /**
   * An empty license: no modules, and every getter returns its default. hostList and expiryDate
   * stay null.
   */
  LicenseData() {
    rawValues = new Properties();
  }
  
  /**
   * Every property name is split at its first dot into module ID and key. For example
   * "global.maxUsers" gives module "global" and key "maxUsers", and "a.b.c" gives module "a" and
   * key "b.c". Names without a dot, such as infoDate, belong to no module.
   */
  LicenseData(Properties props, String[] lines, boolean context) throws LicensingException {
    rawValues = props;
    // get predefined items
    infoDate = props.getProperty("infoDate");
    infoID = props.getProperty("infoID");
    infoEditor = props.getProperty("infoEditor");
    infoVersion = props.getProperty("infoVersion");
    hostList = props.getProperty("hostList");
    expiryDate = props.getProperty("expiryDate");
		partnerKey = getVal("partner", "key", null);
		partnerKey = partnerKey!=null ? partnerKey : getVal("partner", "key", null);
    rawContent = lines;
    contextName = "";
    contextKey = "";
    this.context = context;
    // A context license must carry a non-blank infoContextName and infoContextKey, otherwise
    // LIC_INVALID_CONTEXT is thrown.
    if (context) {
      contextName = props.getProperty("infoContextName", "");
      contextKey = props.getProperty("infoContextKey", "");
      if (contextName.trim().length()<1 || contextKey.trim().length()<1) {
        throw new LicensingException(Constants.LIC_INVALID_CONTEXT_MSG, Constants.LIC_INVALID_CONTEXT);
      }
    }
    // parse modules
    Iterator it = rawValues.keySet().iterator();
    while (it.hasNext()) {
      String key = (String)it.next();
      int idx = key.indexOf(".");
      if (idx>-1) {
        String moduleId = key.substring(0, idx);
        String moduleKey = key.substring(idx+1);
        moduleIds.add(moduleId);
        Set mks = (Set)moduleKeys.get(moduleId);
        if (mks==null) {
          mks = new TreeSet();
          moduleKeys.put(moduleId, mks);
        }
        mks.add(moduleKey);
      }
    }
  }
  
  
  /**
   * 
   * @return the modules, for which license information has been specified.
   *   A string array (or an empty - 0 length - array when no module information exists).
   */
  String[] getModules() {
    String[] res = new String[moduleIds.size()];
    moduleIds.toArray(res);
    return res;
  }
  
  /**
   * 
   * @param moduleId the symbolic ID of the module (if no ID was specified then use "global"
   * @return the available keys for the module.
   *   A string array (or an empty (0 length) array if there are no keys for the module).
   */
  String[] getKeys(String moduleId) {
    Set mks  = (Set)moduleKeys.get(moduleId);
    String[] res;
    if (mks==null) {
      res = new String[0];
    } else {
      res = new String[mks.size()];
      mks.toArray(res);
    }
    return res;
  }
  
  /**
   * Looks up the property "moduleId.key". If it is absent, the default is returned unchanged.
   */
  String getVal(String moduleId, String key, String defaultValue) {
    String res = rawValues.getProperty(moduleId+"."+key, defaultValue);
    log.debug("reading license key \""+key+"\" [default="+defaultValue+"\"] -> "+res);
    return res;
  }
  
  boolean getBool(String moduleId, String key, boolean defaultValue) {
    // Only "true", ignoring case, gives true. A misspelled value gives false rather than the
    // default.
    return Boolean.valueOf(getVal(moduleId, key, ""+defaultValue).trim()).booleanValue();
  }
  
  int getInt(String moduleId, String key, int defaultValue) {
    return Integer.parseInt(getVal(moduleId, key, ""+defaultValue));
  }
  
  String getString(String moduleId, String key, String defaultValue) {
    return getVal(moduleId, key, defaultValue);
  }
  
  /**
   * The default array is joined with ";" so it goes through the same split as a stored value. For
   * example {"a", null, "b"} becomes "a;;b" and comes back as {"a", "", "b"}.
   */
  String[] getStrings(String moduleId, String key, String[] defaultValue) {
    String def = null;
    if (defaultValue!=null) {
      def = "";
      for (int i=0; i<defaultValue.length; i++) {
        if (defaultValue[i] == null) def += ";";
        else {
          def += ";"+defaultValue[i];
        }
      }
      def = def.substring(1);
    }
    String sval = getVal(moduleId, key, def);
    // Commas and semicolons both separate items. String.split drops trailing empty items, so
    // "a,b," yields two items.
    String[] strings = (sval==null ? new String[0] : sval.replaceAll(";", ",").split(","));
    String[] res = new String[strings.length];
    for (int i=0; i<res.length; i++) res[i] = strings[i].trim();
    return res;
  }
  
  /**
   * {1, 2} is joined to "1;2" and parsed back. An empty or non-numeric item in a stored value
   * makes Integer.parseInt throw.
   */
  int[] getInts(String moduleId, String key, int[] defaultValue) {
    String def = null;
    if (defaultValue!=null) {
      def = "";
      for (int i=0; i<defaultValue.length; i++) {
        def += ";"+defaultValue[i];
      }
      def = def.substring(1);
    }
    String sval = getVal(moduleId, key, def);
    String[] strings = (sval==null ? new String[0] : sval.replaceAll(";", ",").split(","));
    int[] res = new int[strings.length];
    for (int i=0; i<res.length; i++) res[i] = Integer.parseInt(strings[i].trim());
    return res;
  }
  
  
  /**
   * Splits at the first dot, so "2.10.3" gives major "2" and minor "10.3". Returns null when
   * infoVersion is absent or has no dot.
   */
  Version getVersion() {
    if (infoVersion==null) return null;
    int idx = infoVersion.indexOf(".");
    if (idx == -1) return null;
    Version ver = new Version();
    ver.setMajor(infoVersion.substring(0, idx).trim());
    ver.setMinor(infoVersion.substring(idx+1).trim());
    return ver;
  }
  
}
