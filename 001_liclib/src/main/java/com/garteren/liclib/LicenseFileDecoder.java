package com.garteren.liclib;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Decodes the encoded content of the given license file (in a zip container).
 *
 * 
 */
public final class LicenseFileDecoder {
  
  // the entry name in the ZIP file.
  private static final String LICENSE_ENTRY_NAME = "licence.enc";

  // the XOR key used for decoding
  private static char[] g_key = {0x00, 0x00, 0x00, 0x00, 0x00};	
  // the identifier to distinguish a license file from any other file
  private static char[] g_id  = {0xbf, 0xa3, 0xc5};
  
  /**
   * Each line is split at its first "=" and both sides are trimmed. If a key repeats, the later
   * line overwrites the earlier one. Every line, with or without "=", is kept for rawContent.
   */
  private static LicenseData createLicenseData(String decodedContent, boolean context) 
      throws LicensingException {
    if (decodedContent==null) throw new LicensingException(Constants.LIC_INVALID_LICDATA);
    Properties props = new Properties();
    ArrayList rawContent = new ArrayList();
    LineNumberReader lnr = new LineNumberReader(new StringReader(decodedContent));
    Pattern infoKey = Pattern.compile("(\\s*infoContextKey\\s*=\\s*).*", Pattern.CASE_INSENSITIVE);
    try {
      String line = lnr.readLine();
      while (line!=null) {
        int idx = line.indexOf("=");
        if (idx>-1) {
          String key = line.substring(0, idx).trim();
          String val = line.substring(idx+1).trim();
          props.put(key, val);
          // The context key is replaced by a placeholder in rawContent only; props still holds the
          // real key.
          if (context) {
            // hide the context key in the raw content
            Matcher m = infoKey.matcher(line);
            if (m.matches()) {
              line = m.group(1) + "[context key]";
            }
          }
        }
        rawContent.add(line);
        line = lnr.readLine();
      }
    } catch (IOException ioe) {
      throw new LicensingException(Constants.LIC_INVALID_LICDATA);
    }
    String[] lines = new String[rawContent.size()];
    rawContent.toArray(lines);
    return new LicenseData(props, lines, context);
  }
  
  /**
   * Decodes in place. Each char is XORed with the key char at its index, then with the already
   * decoded char that follows it.
   */
  private static LicenseData doBasicDecoding(char[] buf, boolean context) throws LicensingException {
    // chained XOR decryption, processed from the end of the buffer
    int keylen = g_key.length;
    int i;
    // The loop must run from the end, because each char needs the decoded value of its successor.
    for (i=buf.length;i>0;i--) {
      buf[i-1]^=g_key[(i-1)%keylen];
      if (i<buf.length) buf[i-1]^=buf[i];
    }
    StringBuffer sb = new StringBuffer(buf.length);
    sb.append(buf);
    return createLicenseData(sb.toString(), context);
  }
  
  private static LicenseData doBlowfishDecoding(char[] raw, boolean context) throws LicensingException {
    // decryption for version 2 is not supported
    throw new LicensingException("Blowfish decryption not yet supported!", Constants.LIC_FILE_ERROR);
  }
  
  /**
   * Layout: three identifier chars, one version char, then the encoded content. The low seven bits
   * of the version char select the method (1 basic, 2 Blowfish). Bit 0x80 marks a context license.
   */
  private static LicenseData decodeLicense(char[] raw) throws LicensingException {
    int i;
    // At least the identifier and the version char are required; the content may be empty.
    if (raw==null || (raw.length-g_id.length-1)<0) 
      throw new LicensingException(Constants.LIC_INVALID_LICDATA);
    // check for valid licence id
    for (i=0;i<g_id.length;i++) {
      if (raw[i]!=g_id[i]) throw new LicensingException(Constants.LIC_INVALID_LICDATA);
    }
    int ver = raw[i++];
    char[] content = new char[raw.length - i];
    System.arraycopy(raw, i, content, 0, content.length);
    LicenseData data;
    switch (ver&0x7f) {
      case 1: 
        data = doBasicDecoding(content, (ver&0x80)==0x80); //context license encoded as Basic
        break;
      case 2: 
        data = doBlowfishDecoding(content, (ver&0x80)==0x80); //context license encoded as Blowfish
        break;
      default:
        new LicensingException(Constants.LIC_UNKNOWN_VERSION);
        throw new LicensingException(Constants.LIC_INVALID_STORAGE);
    }
    return data;
  }
  
  /**
   * Does the decryption of the specified file.
   * 
   * @param file the absolute name of the license file.
   * @return the license data object of the decoded file content.
   * @throws LicensingException
   */
  public static LicenseData decode(String file) throws LicensingException {
    // Reads the zip entry "licence.enc" as raw bytes; no charset is applied.
    try {
      // OpenZip stream
      ZipFile zf = new ZipFile(file);
      ZipEntry ze = zf.getEntry(LICENSE_ENTRY_NAME);
      int contentSize = (int)ze.getSize();
      byte[] content = new byte[contentSize];
      InputStream is = zf.getInputStream(ze);
      // should read all of contentSize in one take...
      for (int bytesRead=0; bytesRead<contentSize; ) {
        bytesRead += is.read(content, bytesRead, content.length-bytesRead);
      }
      is.close();
      zf.close();
      // convert byte array to char
      char[] charContent = new char[content.length];
      // Masking widens each byte to 0..255, so byte 0xff becomes char 255 instead of a
      // sign-extended value.
      for (int i=0; i<content.length; i++) charContent[i]=(char)(content[i]&0xff);
      return decodeLicense(charContent);
    } catch (IOException ioe) {
      throw new LicensingException(Constants.LIC_FILE_ERROR);
    }
    
  }
  
}
