package com.garteren.webcomponent.common;

import java.io.StringWriter;

/**
 *  Loads a resource via a {@link ResourceLoader} and returns its content as a string.
 */
public class Importer
{
   protected ResourceLoader _loader;

   public Importer (ResourceLoader loader)
   {
      _loader = loader;
   }

   /**
    * The false flag marks the path as not a DTD; the true flag makes a failure get written into
    * the result text as well as thrown.
    */
   public String importResource (String path) throws Exception
   {
      StringWriter resultWriter = new StringWriter ();
      _loader.loadResource (path, false, resultWriter, true);
      return resultWriter.toString ();
   }
}
