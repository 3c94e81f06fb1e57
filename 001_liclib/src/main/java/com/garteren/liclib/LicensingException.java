package com.garteren.liclib;

/**
 * An exception with an error code and message describing our licensing issues.
 * Supported error codes.
 *  <li>LIC_OK
 *  <li>LIC_INVALID_STORAGE
 *  <li>LIC_STORAGE_ERROR
 *  <li>LIC_CANNOT_WRITE
 *  <li>LIC_INVALID_LICDATA
 *  <li>LIC_UNKNOWN_VERSION
 *  <li>LIC_FILE_ERROR
 *  <li>LIC_EXPIRED
 *  <li>LIC_INVALID_HOST
 * 
 *
 */
public class LicensingException extends Exception {
  
  static final long serialVersionUID = 4711L;
  
  private int errorCode;
  private String errorMsg;
  
  public int getErrorCode() {
    return errorCode;
  }
  
  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }
  
  public String getErrorMsg() {
    return errorMsg;
  }
  
  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /**
   * Create a new exception with generated message string.
   * 
   * @param errorCode The error code, which will be set for this exception.
   */
  public LicensingException(int errorCode) {
    // Fills errorMsg from the code. Codes without a case, LIC_INVALID_CONTEXT among them, get
    // "internal error". The inherited message stays null, so getMessage falls back to errorMsg.
    this.errorCode = errorCode;
    switch (errorCode) {
      case Constants.LIC_INVALID_STORAGE:
        errorMsg = "invalid storage";
        break;
      case Constants.LIC_STORAGE_ERROR:
        errorMsg = "storage error";
        break;
      case Constants.LIC_CANNOT_WRITE:
        errorMsg = "cannot write";
        break;
      case Constants.LIC_INVALID_LICDATA:
        errorMsg = "invalid license data";
        break;
      case Constants.LIC_UNKNOWN_VERSION:
        errorMsg = "unknown version";
        break;
      case Constants.LIC_FILE_ERROR:
        errorMsg = "file error";
        break;
      case Constants.LIC_EXPIRED:
        errorMsg = "license expired";
        break;
      case Constants.LIC_INVALID_HOST:
        errorMsg = "invalid host";
        break;
      case Constants.LIC_OK:
        errorMsg = "ok";
        break;
      default:
        errorMsg = "internal error";
        break;
    } 
  }
  
  /**
   * Create a new exception with the given message string and error code.
   * 
   * @param msg The message, which describes the error.
   * @param errorCode The error code, which will be set for this exception.
   */
  public LicensingException(String msg, int errorCode) {
    // errorMsg stays null here: getMessage returns msg, but getErrorMsg returns null.
    super(msg);
    this.errorCode = errorCode;
  }
  
  /**
   * Prefers the message given to the constructor, otherwise the text derived from the error code.
   */
  public String getMessage() {
    String res = super.getMessage();
    if (res==null)  res = getErrorMsg();
    return res;
  }
  
}
