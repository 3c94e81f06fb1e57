package com.garteren.webcomponent.common;

import java.io.File;

public class PathCheck
{
   /**
    * @return true if the path doesn't contain directyon specific unix or dos path portions
    */
   public static boolean pathOK (String path)
   {
      // A null path is accepted as OK, so callers must handle null themselves.
      if (path == null) { return true; }

      // Any colon is rejected, not only a drive letter.
      if (path.indexOf (":") != -1) { return false; } // Windows style drive 
      if (path.indexOf ("\000") != -1) { return false; }
      if (path.startsWith ("/") || path.startsWith (File.separator)) { return false; }
      if (path.indexOf ("//") != -1 || path.indexOf (File.separator + File.separator) != -1) { return false; }
      if (path.indexOf ("/" + File.separator) != -1 || path.indexOf (File.separator + "/") != -1) { return false; }
      // Rejects any "..", even inside a name such as "a..b".
      if (path.indexOf ("..") != -1) { return false; }
      return true;
   }
}
