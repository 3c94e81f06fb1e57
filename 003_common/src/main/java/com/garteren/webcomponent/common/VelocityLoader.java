/*
 * Supplies Velocity templates from the class loader passed in under the "classLoader"
 * configuration key, so init must run before any stream is requested. The development-mode flag is
 * copied once in init; changing DevMode afterwards does not affect this loader. While it is on,
 * every template is reported as modified, so Velocity reloads it on each check.
 */
package com.garteren.webcomponent.common;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;

public class VelocityLoader extends org.apache.velocity.runtime.resource.loader.ResourceLoader
{
   protected ClassLoader _classLoader;
   protected boolean _devMode = false;

   public void init (ExtendedProperties configuration)
   {
      rsvc.info ("ThreadContextResourceLoader : initialization starting.");
      _classLoader = (ClassLoader)configuration.get ("classLoader");
      System.out.println ("Velocity _classLoader: " + _classLoader);
      _devMode = DevMode.isOn ();
      rsvc.info ("ThreadContextResourceLoader : initialization complete.");
   }

   public synchronized InputStream getResourceStream (String name) throws ResourceNotFoundException
   {
      if (name == null || name.length () == 0) 
      {
         throw new ResourceNotFoundException ("No resource name provided");
      }

      String actualName = name;

      // For example, "page" is looked up as "page.vm", while "page.vm" stays unchanged.
      if (!actualName.endsWith (".vm"))
      {
         actualName = actualName + ".vm";
      }

      InputStream result = null;

      try 
      { 
         // ClassLoader.getResourceAsStream returns null for a missing resource rather than
         // throwing, so an unknown template reaches the caller as null.
         result = _classLoader.getResourceAsStream (actualName); 
      }
      catch (Exception e) 
      { 
         throw new ResourceNotFoundException (e.getMessage ()); 
      }

      return result;
   }

   public boolean isSourceModified (Resource resource) 
   {
      if (_devMode)
      {
         return true; // -> File changed, then trigger a reload.
      }
      else
      {
         return false;
      }
   }

   public long getLastModified (Resource resource)
   {
      return 0L;
   }
}
