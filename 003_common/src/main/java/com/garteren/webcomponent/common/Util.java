package com.garteren.webcomponent.common;

import java.rmi.dgc.VMID;

/**
 * Creates unique ids, e.g. to identify client side javascript objects.
 */
public class Util
{

   protected String _id = null;   

   /**
    * Creates a unique ID per call.
    *
    */
   public String createId ()
   {
      // A VMID is unique across Java virtual machines when the host address can be determined.
      return new VMID ().toString ();
   }

   /**
    * Creates a unique ID per instance and returns this id.
    */
   public String getId ()
   {
      // Not synchronized: two threads calling first at the same time may get different ids.
      if (_id == null) { _id = new VMID ().toString (); }
      return _id;
   }
}
