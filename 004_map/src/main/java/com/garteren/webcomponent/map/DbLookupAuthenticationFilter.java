/*
 * Authenticates a token against a database. On lazy init it reads the JDBC settings from the
 * shared config and opens one connection and prepared statement at once. Each lookup binds the
 * token, referrer host and AJAX host to the three placeholders of the configured select, and
 * returns the first column of the first row. Every public method is synchronized on the instance,
 * so the single connection and statement are never used by two threads at once.
 */
package com.garteren.webcomponent.map;

import com.garteren.webcomponent.common.CascadedConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public class DbLookupAuthenticationFilter extends AbstractAuthenticationFilter {
    private static final String KEY_DRIVER = "authdb.driver";
    private static final String KEY_URL = "authdb.url";
    private static final String KEY_USER = "authdb.user";
    private static final String KEY_PASSWORD = "authdb.password";
    private static final String KEY_SELECT = "authdb.select";
    private static final String KEY_DEBUG = "authdb.debug";

    private String dbDriver;
    private String dbURL;
    private String dbUser;
    private String dbPass;
    private String dbSelect;
    private boolean debug = false;

    /**
     * There is one connection and one statement for the whole filter. When the connection is null,
     * the next getConnection rebuilds both.
     */
    private Connection jdbcConnection;
    private PreparedStatement jdbcStat;

    /**
     * The configured select must have exactly three placeholders, taking the token, referrer host
     * and AJAX host in that order.
     */
    private ResultSet query(String token, String referrerHost, String ajaxHost) throws SQLException {
        getConnection();
        jdbcStat.clearParameters();
        jdbcStat.setString(1, token);
        jdbcStat.setString(2, referrerHost);
        jdbcStat.setString(3, ajaxHost);
        if (debug) {
            System.out.println("running query: " + dbSelect);
            System.out.println("      para(1): " + token);
            System.out.println("      para(2): " + referrerHost);
            System.out.println("      para(3): " + ajaxHost);
        }
        return jdbcStat.executeQuery();
    }

    /**
     * Creates the connection and statement only when no connection exists. A missing driver class
     * is reported as SQLException, so callers handle a single exception type.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (jdbcConnection == null) {
            try {
                Class.forName(dbDriver);
                jdbcConnection = DriverManager.getConnection(dbURL, dbUser, dbPass);
                jdbcStat = jdbcConnection.prepareStatement(dbSelect);
            } catch (ClassNotFoundException e) {
                throw new SQLException("SQL driver class file not found");
            }
        }
        return jdbcConnection;
    }

    public synchronized String findUserByTokenAndDomains(String token, String referrerHost, String ajaxHost) {
        String user = null;
        if (debug) {
            System.out.println("trying to find user identified by: " + token + "/" + referrerHost + "/" + ajaxHost
                    + "...");
        }
        try {
            // try to find the user.
            // if an exception occurs, do not give up
            // immediately but try to get a new db connection.
            ResultSet rs = null;
            // One retry on a fresh connection covers a connection that has dropped since the last
            // call. A second failure reaches the outer catch and yields null.
            try {
                rs = query(token, referrerHost, ajaxHost);
            } catch (SQLException ex) {
                // if an error occurs, try to reset connection by
                // setting the current one to null
                try {
                    jdbcConnection.close();
                } catch (SQLException se) {
                    // ignore
                }
                // Setting this to null makes the retrying query open a new connection and prepare
                // a new statement.
                jdbcConnection = null;
                // and retry...
                rs = query(token, referrerHost, ajaxHost);
            }
            if (rs != null) {
                // Only the first row counts. Any duplicate matches are ignored.
                if (rs.next()) {
                    user = rs.getString(1);
                } else {
                    // no values returned
                    if (debug) {
                        System.out.println("query returned no values");
                    }
                    user = null;
                }
                rs.close();
            }
        } catch (Exception ex) {
            // Any failure is swallowed and returns null, which the base filter treats as access
            // denied.
            System.err.println("unhandled exception: " + ex);
        }
        if (debug) {
            System.err.println("...user = " + user);
        }
        return user;
    }

    public synchronized void lazyInit(FilterConfig fc) throws ServletException {

        CascadedConfig config = (CascadedConfig) fc.getServletContext().getAttribute("_ptv_map_cascadedConfig");

        dbDriver = config.getString(KEY_DRIVER, null);
        dbURL = config.getString(KEY_URL, null);
        dbUser = config.getString(KEY_USER, null);
        dbPass = config.getString(KEY_PASSWORD, null);
        dbSelect = config.getString(KEY_SELECT, null);
        debug = config.getBoolean(KEY_DEBUG, false);

        // initialize database connection immediately
        try {
            // With an unset driver, Class.forName(null) throws. That is caught here, and the check
            // below reports it.
            getConnection();
        } catch (Exception ex) {
            System.err.println("unable to create database connection: " + ex);
            ex.printStackTrace();
        }

        // validate parameters
        if (jdbcStat == null) {
            System.err.println("configuration problem in authentication filter - required parameters not set.");
            System.err.println("authentication filter needs:");
            System.err.println(KEY_DRIVER);
            System.err.println("  a valid jdbc driver in your classpath");
            System.err.println("  -> specified value is: " + dbDriver);
            System.err.println(KEY_URL);
            System.err.println("  the jdbc database url passed to the driver");
            System.err.println("  -> specified value is: " + dbURL);
            System.err.println(KEY_USER);
            System.err.println("  the (read-only) user for the authentication db");
            System.err.println("  -> specified value is: " + dbUser);
            System.err.println(KEY_PASSWORD);
            System.err.println("  the password for the given user");
            // The password is masked and only shown as set or unset.
            System.err.println("  -> specified value is: " + (dbPass != null ? "********" : null));
            System.err.println(KEY_SELECT);
            System.err.println("  the select statement used to query a user given the three");
            System.err.println("  parameters   token/referrerHost/ajaxHost");
            System.err.println("  e.g. SELECT c_userid FROM t_users WHERE c_token = ? "
                    + "AND (c_website = ? OR c_website = ?)");
            System.err.println("  -> specified value is: " + dbSelect);
            System.err.println(KEY_DEBUG);
            System.err.println("  (optional) trace authentication");
            throw new RuntimeException("Error in authentication filter configuration - please see logs for details");
        }
    }

    public synchronized void destroy() {
        if (jdbcConnection != null) {
            try {
                jdbcConnection.close();
            } catch (Exception ex) {
                //ignore
            }
        }
    }

}
