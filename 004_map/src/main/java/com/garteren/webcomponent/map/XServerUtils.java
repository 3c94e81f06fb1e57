package com.garteren.webcomponent.map;

/**
* Helper methods for building XServer request XML.
*/
public class XServerUtils
{
   /**
   * Default xml namespace for e.g. the caller context (Jabba, XServer)
   */
   public static final String BASE_SERVICES_NAMESPACE = "http://baseservices.service.jabba.garteren.com";

   /**
   * Very simple XML escape function that only replaces &, <, > and ".
   */
   public static String escapeXml( String input)
   {
      // The ampersand is replaced first, because the later replacements add entities that start
      // with "&". Escaping it last would double-escape them, so "<" would end up as "&amp;lt;".
      // The input must not be null.
      return input.replaceAll( "&", "&amp;").replaceAll( "<", "&lt;").replaceAll( ">", "&gt;").replaceAll( "\"", "&quot;");
   }

   /**
   * Create a Xserver Caller Context XML.
   * @param buffer the destination
   * @param sourceNumber the number appended to the <code>CallerContext_</code> element name
   * @param log1 the log1 parameter
   * @param log2 the log2 parameter
   * @param log3 the log3 parameter
   * @param profileName Jabba profile name, or null to omit it
   * @param coordFormat Jabba coord format, or null to omit it
   * @param geometry Jabba geometry, or null to omit it
   * @param contextName Jabba context name, or null to omit it
   * @param contextKey Jabba context key, or null to omit it
   * @param legacyCallerContextFormat writes the log values and properties as child elements instead of attributes
   */
   public static void makeCallerContext( StringBuffer buffer, int sourceNumber, String log1, String log2, String log3, String profileName,
      String coordFormat, String geometry, String contextName, String contextKey, boolean legacyCallerContextFormat)
   {
      // The element name carries the number, so sourceNumber 2 gives "<CallerContext_2". The start
      // tag is left open here so the non-legacy branch can still add attributes to it.
      buffer.append( "<CallerContext_").append( sourceNumber);
      if ( legacyCallerContextFormat)
      {
         // The legacy branch closes the start tag at once and writes each log value as a
         // namespaced child element. log1, log2 and log3 must not be null, because each one is
         // passed to escapeXml.
         buffer.append( ">").append( "<log1 xmlns=\"").append( BASE_SERVICES_NAMESPACE).append( "\">")
            .append( escapeXml( log1)).append( "</log1>")
            .append( "<log2 xmlns=\"").append( BASE_SERVICES_NAMESPACE).append( "\">")
            .append( escapeXml( log2)).append( "</log2>")
            .append( "<log3 xmlns=\"").append( BASE_SERVICES_NAMESPACE).append( "\">")
            .append( escapeXml( log3)).append( "</log3>")
            .append( "<wrappedProperties xmlns=\"").append( BASE_SERVICES_NAMESPACE).append( "\">");

         // Properties are always written in this order: Profile, CoordFormat, ResponseGeometry,
         // ContextName, ContextKey. A null value is skipped, but an empty string still produces a
         // property with an empty value.
         if (profileName != null) {
            buffer.append("<CallerContextProperty><key>Profile</key><value>")
               .append( escapeXml( profileName)).append("</value></CallerContextProperty>");
         }
         if (coordFormat != null) {
            buffer.append("<CallerContextProperty><key>CoordFormat</key><value>")
               .append( escapeXml( coordFormat)).append("</value></CallerContextProperty>");
         }
         if (geometry != null) {
            buffer.append("<CallerContextProperty><key>ResponseGeometry</key><value>")
               .append( escapeXml( geometry)).append("</value></CallerContextProperty>");
         }
         if (contextName != null) {
            buffer.append("<CallerContextProperty><key>ContextName</key><value>")
                  .append( escapeXml(contextName)).append("</value></CallerContextProperty>");
         }
         if (contextKey != null) {
            buffer.append("<CallerContextProperty><key>ContextKey</key><value>")
                  .append( escapeXml(contextKey)).append("</value></CallerContextProperty>");
         }
      } else {
         // The values are escaped, including the double quote, so a quote inside a log value
         // cannot end the attribute early.
         buffer.append( " log1=\"").append( escapeXml( log1)).append( "\" ")
            .append( "log2=\"").append( escapeXml( log2)).append( "\" ")
            .append( "log3=\"").append( escapeXml( log3)).append( "\">")
            .append( "<wrappedProperties xmlns=\"").append( BASE_SERVICES_NAMESPACE).append( "\">");
         if ( profileName != null)
         {
            buffer.append( "<CallerContextProperty key=\"Profile\" value=\"").append( escapeXml( profileName)).append( "\"/>");
         }
         if ( coordFormat != null)
         {
            buffer.append( "<CallerContextProperty key=\"CoordFormat\" value=\"").append( escapeXml( coordFormat)).append( "\"/>");
         }
         if ( geometry != null)
         {
            buffer.append( "<CallerContextProperty key=\"ResponseGeometry\" value=\"").append( escapeXml( geometry)).append( "\"/>");
         }
         if ( contextName != null)
         {
            buffer.append( "<CallerContextProperty key=\"ContextName\" value=\"").append( escapeXml( contextName)).append( "\"/>");
         }
         if ( contextKey != null)
         {
            buffer.append( "<CallerContextProperty key=\"ContextKey\" value=\"").append( escapeXml( contextKey)).append( "\"/>");
         }
      }

      // Both branches leave wrappedProperties open. This line closes it, then closes the element
      // using the same sourceNumber as the start tag.
      buffer.append( "</wrappedProperties>").append( "</CallerContext_").append( sourceNumber).append( '>');
   }
}
