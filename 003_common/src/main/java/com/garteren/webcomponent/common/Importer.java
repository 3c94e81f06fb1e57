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
    * The false flag leaves the response headers alone; the true flag asks for the indirect form,
    * so a script, style sheet or image may come back as a tag linking to it.
    */
   public String importResource (String path) throws Exception
   {
      StringWriter resultWriter = new StringWriter ();
      _loader.loadResource (path, false, resultWriter, true);
      return resultWriter.toString ();
   }
}
