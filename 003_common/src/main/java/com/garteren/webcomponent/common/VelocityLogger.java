/*
 * Routes Velocity log messages to standard output, prefixed with their numeric level, only while
 * DevMode is on; otherwise every message is dropped.
 */
package com.garteren.webcomponent.common;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

public class VelocityLogger implements LogSystem
{
   public VelocityLogger ()
   {
   }
 
   public void init (RuntimeServices rsvc)
   {
   }
 
   public void logVelocityMessage (int level, String message)
   {
      if (DevMode.isOn ()) { System.out.println ("[Velocity " + level + "] " + message); }
   }
}
