/*
 * Holds one process-wide development-mode flag, read and written under the class lock so every
 * thread sees updates.
 */
package com.garteren.webcomponent.common;

/**
 * Global switch for the development mode.
 */
public class DevMode
{
   private DevMode () {}

   private static boolean _on = false;

   public static synchronized void setOn (boolean on)
   {
      _on = on;
   }

   public static synchronized boolean isOn ()
   {
      return _on;
   }
}
