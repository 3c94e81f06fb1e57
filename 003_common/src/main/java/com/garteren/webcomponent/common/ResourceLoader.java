package com.garteren.webcomponent.common;

import java.io.Writer;

public interface ResourceLoader
{
   /**
    * Writes the content of path to writer; with setHeaders set, the response headers are set for
    * it, and with indirect set, a script, style sheet or image may be written as a tag linking to it.
    */
   public void loadResource (String path, boolean setHeaders, Writer writer, boolean indirect) throws Exception;
}
