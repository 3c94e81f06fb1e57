/*
 * Authenticates each request that is not marked as a background request. It splits the "tok"
 * parameter on '$' into token, referrer host and ajax host, then looks up a user with a configured
 * prepared SELECT over one lazily opened JDBC connection. init reads the authdb.* keys and opens
 * the connection early. Without a driver key, lookups return a placeholder user instead of
 * querying. The connection and statement are shared instance state; query is only called from the
 * synchronized findUserByTokenAndDomains, so the reused statement is bound and executed under that
 * lock.
 */
package com.garteren.webcomponent.map.authentication;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.log.MapLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
* Authenticates requests by looking up the user for the token, referrer host
* and ajax host found in the "tok" request parameter in a database.
*/
public class DbLookupAuthenticator extends AbstractAuthenticator
{    
   private static final String KEY_DRIVER   = "authdb.driver";
   private static final String KEY_URL      = "authdb.url";
   private static final String KEY_USER     = "authdb.user";
   private static final String KEY_PASSWORD = "authdb.password";
   /**
    * The select must have exactly three ? placeholders, bound in the order token, referrerHost,
    * ajaxHost; the user is read from its first column.
    */
   private static final String KEY_SELECT   = "authdb.select";
   private static final String KEY_DEBUG    = "authdb.debug";

   private String dbDriver;
   private String dbURL;
   private String dbUser;
   private String dbPass;
   private String dbSelect;
   
   private boolean debug = false;
   
   /**
    * Created by getConnection and set back to null after a failed query so the next call
    * reconnects; jdbcStat is prepared from it and replaced along with it.
    */
   private Connection jdbcConnection;
   private PreparedStatement jdbcStat;

   private ResultSet query( String token, String referrerHost, String ajaxHost) throws SQLException
   {
      // get prepared statement
      getConnection();
      
      // The statement is reused across lookups, so values bound by the previous call are dropped
      // before binding new ones.
      jdbcStat.clearParameters();
      jdbcStat.setString( 1, token);
      jdbcStat.setString( 2, referrerHost);
      jdbcStat.setString( 3, ajaxHost);

      if ( debug)
      {
         System.out.println( "running query: "+dbSelect);
         System.out.println( "      para(1): "+token);
         System.out.println( "      para(2): "+referrerHost);
         System.out.println( "      para(3): "+ajaxHost);
      }
      return jdbcStat.executeQuery();
   }
   
   public synchronized Connection getConnection() throws SQLException
   {
      // Only a null connection triggers connecting; a non-null connection is returned without
      // being checked.
      if ( jdbcConnection == null)
      {
         try
         {
            // Loading the driver class by name makes it available to DriverManager; a missing
            // class is rethrown as SQLException so callers handle a single exception type.
            Class.forName( dbDriver);
            jdbcConnection = DriverManager.getConnection( dbURL, dbUser, dbPass);
            jdbcStat       = jdbcConnection.prepareStatement( dbSelect);
         }
         catch ( ClassNotFoundException e)
         {
            throw new SQLException( "SQL driver class file not found");
         }
      }
      return jdbcConnection;
   }

   public synchronized String findUserByTokenAndDomains( String token, String referrerHost, String ajaxHost)
   {
      String       user       = null;
      ResultSet    queryRes;
      // With no driver configured, authentication is effectively disabled: token "abc" yields user
      // "unauthenticated:abc", so authenticate never denies.
      if ( dbDriver == null)
      {
         user = "unauthenticated:"+token;
      }
      else
      {
         if ( debug)
         {
            System.out.println( "trying to find user identified by: "+token+"/"+referrerHost+"/"+ajaxHost+"...");
         }
         try
         {
            // A first failure is treated as a stale connection, which is closed, nulled and
            // retried once; a second SQLException reaches the outer catch and leaves user null.
            try
            {
               queryRes = query( token, referrerHost, ajaxHost);
            }
            catch ( SQLException ex)
            {
               // maybe we need to reestablish the connection...
               try { jdbcConnection.close(); } catch ( SQLException se) { }
               jdbcConnection = null;

               // retry
                queryRes = query( token, referrerHost, ajaxHost);
            }

            if ( queryRes != null)
            {
               // Only the first row is read; further matching rows are ignored.
               if ( queryRes.next())
               {
                  // the first matching row holds the user
                  user = queryRes.getString(1);
               }
               else
               {
                  if ( debug)
                  {
                     System.out.println( "query returned no values");
                  }
                  user = null;
               }
               queryRes.close();
            }
         }
         catch ( Exception ex)
         {
            // Any exception is only logged and the method returns null, which authenticate turns
            // into access denied.
            System.err.println("unhandled exception: "+ex);
         }
      }
      if ( debug)
      {
          System.err.println("...user = "+user);
      }

      return user;
   }
  
   /** {@inheritDoc} */
   @Override
   public void init( CascadedConfig config, MapLogger logger) throws Exception
   {
      super.init( config, logger);

      // assumption is: driver and passwords from config
      dbDriver   = config.getString( KEY_DRIVER, null);
      dbURL      = config.getString( KEY_URL, null);
      dbUser     = config.getString( KEY_USER, null);
      dbPass     = config.getString( KEY_PASSWORD, null);
      dbSelect   = config.getString( KEY_SELECT, null);
      // Every key except debug defaults to null; debug defaults to false.
      debug      = config.getBoolean( KEY_DEBUG, false);

      // be a friendly helper
      if ( dbDriver == null)
      {
         System.err.println( "WARNING: No db driver configured for authentication");
         System.err.println( "WARNING: Authentication will be disabled");
      }
      else
      {
         // exception safe crosschecking    
         try
         {
            // Connecting at init surfaces configuration errors at startup; a failure here is only
            // logged, and the jdbcStat check below decides whether init fails.
            getConnection();
         }
         catch ( Exception ex)
         {
            System.err.println( "unable to create database connection: "+ex);
            ex.printStackTrace();
         }

         // jdbcStat stays null if connecting or preparing the select failed, so init lists the
         // expected keys and aborts with a RuntimeException.
         if ( jdbcStat == null)
         {
            System.err.println( "configuration problem in authentication filter - required parameters not set.");
            System.err.println( "authentication filter needs:");
            System.err.println( KEY_DRIVER);
            System.err.println( "  a valid jdbc driver in your classpath");
            System.err.println( "  -> specified value is: "+dbDriver);
            System.err.println( KEY_URL);
            System.err.println( "  the jdbc database url passed to the driver");
            System.err.println( "  -> specified value is: "+dbURL);
            System.err.println( KEY_USER);
            System.err.println( "  the (read-only) user for the authentication db");
            System.err.println( "  -> specified value is: "+dbUser);
            System.err.println( KEY_PASSWORD);
            System.err.println( "  the password for the given user");
            // never print the password itself
            System.err.println( "  -> specified value is: "+( dbPass == null ? null : "****"));
            System.err.println( KEY_SELECT);
            System.err.println( "  the select statement used to query a user given the three");
            System.err.println( "  parameters   token/referrerHost/ajaxHost");
            System.err.println( "  e.g. SELECT c_userid FROM t_users WHERE c_token = ? AND (c_website = ? OR c_website = ?)");
            System.err.println( "  -> specified value is: "+dbSelect);
            System.err.println( KEY_DEBUG);
            System.err.println( "  (optional) trace authentication");

            throw new RuntimeException( "Error in authentication filter configuration - please see logs for details");
         }
      }
   }
   
   /** {@inheritDoc} */
   @Override
   public void authenticate( HttpServletRequest request) throws Exception
   {
      String tok = getRequestParameter( request, "tok");

      // Set before the background check so that background requests, which skip the lookup, still
      // carry a userid.
      request.setAttribute( "userid", "unknown-ajax");

      // The isBackgroundRequest attribute must already be set to a Boolean; if it is absent,
      // unboxing throws a NullPointerException. tok must be present for other requests.
      if ( !(Boolean) request.getAttribute("isBackgroundRequest"))
      {
         // cookie must be split (separator is $)
         String[] parts = tok.split( "\\$");

         if ( parts.length != 3)
         {
             throw new Exception( "invalid token/site cookie");
         }

         String user = findUserByTokenAndDomains( parts[0], parts[1], parts[2]);
         if ( user == null)
         {
            throw new Exception( "access denied for " + tok);
         }

         // On success the looked-up user replaces the default "unknown-ajax".
         request.setAttribute( "userid", user);
      }
   }

   /** {@inheritDoc} */
   @Override
   public void destroy() {
      // Errors while closing are ignored during shutdown.
      if ( jdbcConnection != null)
      {
         try { jdbcConnection.close(); } catch ( Exception ex) { }
      }
   }
}
