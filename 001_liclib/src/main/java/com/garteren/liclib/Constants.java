/*
 * Pairs each licensing error code with a short message text. LicensingException(int) derives its
 * message from the code using literal texts that match these, while callers such as LicenseData
 * pass a _MSG constant together with its code to the two-argument constructor. Zero means success
 * and negative codes signal failure.
 */
package com.garteren.liclib;

/**
 * Constants.java
 *
 * Some constants for error codes and such.
 *
 */

public interface Constants {
  
  static public final int LIC_OK = 0;
  static public final String  LIC_OK_MSG = "ok";
  
  static public final int LIC_INVALID_STORAGE = -1;
  static public final String LIC_INVALID_STORAGE_MSG = "invalid storage";
  
  static public final int LIC_STORAGE_ERROR = -2;
  static public final String LIC_STORAGE_ERROR_MSG = "storage error";
  
  static public final int LIC_CANNOT_WRITE = -3;
  static public final String LIC_CANNOT_WRITE_MSG = "cannot write";
  
  static public final int LIC_INVALID_LICDATA = -4;
  static public final String LIC_INVALID_LICDATA_MSG = "invalid license data";
  
  static public final int LIC_UNKNOWN_VERSION = -5;
  static public final String LIC_UNKNOWN_VERSIO_MSG = "unknown version";
  
  static public final int LIC_FILE_ERROR = -6;
  static public final String LIC_FILE_ERROR_MSG = "file error";

  /**
   * Codes from -100 downward report checks on an already decoded license (expiry, allowed host,
   * context), apart from the storage, file and data errors above.
   */
  static public final int LIC_EXPIRED = -100;
  static public final String LIC_EXPIRED_MSG = "license expired";
  
  static public final int LIC_INVALID_HOST = -101;
  static public final String LIC_INVALID_HOST_MSG = "invalid host";
  static public final int LIC_INVALID_CONTEXT = -102;
  static public final String LIC_INVALID_CONTEXT_MSG = "invalid license context a/o key";
}
