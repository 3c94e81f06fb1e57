package com.garteren.liclib;

import java.util.Calendar;

/**
 * Read access to one decoded license. Values are addressed by module ID and key, which the license
 * file stores as "moduleId.key=value" lines. In SimpleLicenseMgr the default is used only when
 * that property is absent. The boolean getter gives false for any text other than "true", ignoring
 * case. The int getters throw NumberFormatException on text that is not an integer. Array values
 * may be separated by commas or semicolons, and each item is trimmed.
 */
public interface ISimpleLicense {
  
  /**
   *
   * @param moduleId the symbolic ID of the module (if no ID was specified then use "global"
   * @param key the license value, for which to check (a.k.a. the "node")
   * @param defaultValue the default value for the case that there has been no value found for the key
   * @return true, if the item's value is different from the default specified in the parameters
   * (this makes only sense, if the key was present in the license file and is switched on)
   */public abstract boolean getLicenseInfo(String moduleId, String key, boolean defaultValue);
  
  /**
   *
   * @param moduleId the symbolic ID of the module (if no ID was specified then use "global"
   * @param key the license value, for which to check (a.k.a. the "node")
   * @param defaultValue the default value for the case that there has been no value found for the key
   * @return the license value as a number
   */public abstract int getLicenseInfo(String moduleId, String key, int defaultValue);
  
  /**
   *
   * @param moduleId the symbolic ID of the module (if no ID was specified then use "global"
   * @param key the license value, for which to check (a.k.a. the "node")
   * @param defaultValue the default value for the case that there has been no value found for the key
   * @return the license value as a text string
   */public abstract String getLicenseInfo(String moduleId, String key, String defaultValue);
  
  /**
   *
   * @param moduleId the symbolic ID of the module (if no ID was specified then use "global"
   * @param key the license value, for which to check (a.k.a. the "node")
   * @param defaultValue the default value for the case that there has been no value found for the key
   * @return the license value (could be multiple comma-separated items) as a text string array
   */public abstract String[] getLicenseInfo(String moduleId, String key, String[] defaultValue);
  
  /**
   *
   * @param moduleId the symbolic ID of the module (if no ID was specified then use "global"
   * @param key the license value, for which to check (a.k.a. the "node")
   * @param defaultValue the default value for the case that there has been no value found for the key
   * @return the license value (could be multiple comma-separated items) as a number array
   */public abstract int[] getLicenseInfo(String moduleId, String key, int[] defaultValue);
  
  /**
   *
   * @return the modules, for which license information has been specified.
   *   A string array (or an empty - 0 length - array when no module information exists).
   */
  public abstract String[] getModules();
  
  /**
   *
   * @param moduleId the symbolic ID of the module (if no ID was specified then use "global"
   * @return the available keys for the module.
   *   A string array (or an empty (0 length) array if there are no keys for the module).
   */
  public abstract String[] getKeys(String moduleId);
  
  /**
   * 
   * @throws LicensingException in case of any licensing issues an exception is thrown.
   */
  public abstract void validate() throws LicensingException;
  
  /**
   * @return the version of the license.
   */
  public abstract Version getVersion();
  
  /**
   * @return the date of the license.
   */
  public abstract Calendar getDate();
  
  /**
   * @return the expiry date of the license.
   */
  public abstract Calendar getExpiryDate();
  
  /**
   * @return the person who created the license file.
   */
  public abstract String getEditor();
  
  /**
   * @return the id (a.k.a. product name) of the license.
   */
  public abstract String getID();
  
  /**
   * @return the content of the license file.
   * Could be useful for display somewhere (e.g. an about box).
   */
  public abstract String[] getRawContent();
  
}
