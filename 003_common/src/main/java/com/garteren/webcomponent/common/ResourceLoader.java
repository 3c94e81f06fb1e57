package com.garteren.webcomponent.common;

import java.io.Writer;

public interface ResourceLoader
{
   /**
    * Writes the content of path to writer; with outputExceptionOnWriter set, error output also
    * goes to writer.
    */
   public void loadResource (String path, boolean isDTD, Writer writer, boolean outputExceptionOnWriter) throws Exception;
}
