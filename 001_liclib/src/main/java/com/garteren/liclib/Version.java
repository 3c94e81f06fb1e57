package com.garteren.liclib;

/**
 * Major and minor version of the licensed product, as read from the licence data.
 */
public class Version {
  private String major;
  private String minor;

  public Version() {
  }

  public String getMajor() {
    return major;
  }

  public void setMajor(String major) {
    this.major = major;
  }

  public String getMinor() {
    return minor;
  }

  public void setMinor(String minor) {
    this.minor = minor;
  }

  /**
   * An unset part prints as null, so a version with only major 3 set reads "3.null".
   */
  public String toString() {
    return major + "." + minor;
  }
}
