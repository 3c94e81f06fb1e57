package com.garteren.liclib;

/**
 * A license that may be bound to a named context and a key for that context.
 */
public interface IContextLicense extends ISimpleLicense {
  
	/**
	 * @return true if the license includes a context, otherwise false.
	 */
  boolean hasContext();
  
  String getContextName();
  String getContextKey();
  
}
