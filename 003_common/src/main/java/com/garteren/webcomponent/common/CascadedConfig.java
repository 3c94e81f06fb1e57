package com.garteren.webcomponent.common;

import com.garteren.webcomponent.common.log.WebcomponentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * This class allows configuration via
 * properties at different levels. These configuration methods
 * are used in the following order. If existing a parameter is
 * overwritten by a method with a lower number.
 *
 * <ol>
 * <li>If JNDI is used and useJNDIConfig is set to true, the
 * parameters are taken from JNDI.</li>
 * <li>If useConfigFile is not set or set to true and a config file
 * exists, the parameters are taken from this file.</li>
 * <li>Init parameters from web.xml are used.</li>
 * </ol>
 *
 * Thus, if the config file exists it replaces the web.xml parameters.
 */
public class CascadedConfig {
    /**
     * Receives the debug line on a successful config file load and the warning on a failed one.
     */
    protected WebcomponentLogger mLogger;


    /**
     * The config file parameters, if available.
     */
    protected Properties mFileConfig;

    /**
     * The servlet context used to retrieve the parameters
     * if no JNDI or file properties are available.
     */
    protected ServletContext mServletContext;

    /**
     * The JNDI context or null if no JNDI configuration
     * is available.
     */
    protected Context mJNDIContext;

    /**
     * Retuns the path of the container in which this configuration
     * manager is used. The path is retrieved via <code>System.getProperty("catalina.home")</code>.
     * @return null if the path cannot be determined. The returned path
     * otherwise.
     */
    public static File getContainerPath() {
        // Only a Tomcat-style "catalina.home" system property is consulted; under other containers
        // this is usually unset and the result is null.
        String path = System.getProperty ("catalina.home");

        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public CascadedConfig(ServletContext servletContext, String defaultConfigFile, WebcomponentLogger logger) {
        // Save servlet context
        mServletContext = servletContext;
        mLogger = logger;
        // Load JNDI parameters if available
        try {
            // The InitialContext is created first and then narrowed to "java:comp/env"; any
            // NamingException along the way, including a missing "useJNDIConfig" entry, disables
            // JNDI entirely.
            mJNDIContext = new InitialContext();
            mJNDIContext = (Context) mJNDIContext.lookup("java:comp/env");
            Object useJNDIConfig = mJNDIContext.lookup("useJNDIConfig");
            // A String "true" does not count: only a real Boolean bound under "useJNDIConfig"
            // keeps JNDI lookups enabled.
            if (!(useJNDIConfig instanceof Boolean)) {
                mJNDIContext = null;
            } else if (!((Boolean)useJNDIConfig).booleanValue()) {
                mJNDIContext = null;
            }
        } catch (NamingException e) {
            // No problem, just don't load it
            mJNDIContext = null;
        }
        // Check if we should use the config file
        String useConfigFile = servletContext.getInitParameter("useConfigFile");
        // A missing "useConfigFile" parameter means the file is used; any value other than "true"
        // (ignoring case) turns it off.
        if (useConfigFile == null || useConfigFile.equalsIgnoreCase("true")) {

            // Check which configuration file should be used.
            String configFileName = servletContext.getInitParameter("configFile");
            // With no "configFile" init parameter the constructor argument is used, so a null
            // default here makes the File constructor throw.
            if (configFileName == null) {
                configFileName = defaultConfigFile;
            }
            // If this is an absolute file, use it.
            // Otherwise, allocate the file relative to the current Tomcat installation
            File configFile = new File(configFileName);
            // If the container path is unknown, a relative name stays relative and resolves
            // against the process working directory.
            if (!configFile.isAbsolute()) {
                File containerPath = getContainerPath();
                if (containerPath != null) {
                    configFile = new File(containerPath, configFileName);
                }
            }
            // Load configuration file parameters
            try {
                // Any failure, including a missing file, leaves mFileConfig null so getString
                // skips the file level instead of failing.
                mFileConfig = new Properties();
                InputStream inStream = new FileInputStream(configFile);
                try {
                    mFileConfig.load(inStream);
                } finally {
                    inStream.close();
                }
                mLogger.debug("Loaded configuration parameters from file " + configFile.getAbsolutePath());
            } catch (Exception e) {
                mFileConfig = null;
                mLogger.warn("Cannot load configuration parameters from file " + configFile.getAbsolutePath() + ".");
            }
        }
    }

    /**
     * Returns the underlaying servlet context.
     * @return The used servlet context.
     */
    public ServletContext getServletContext() {
        return mServletContext;
    }

    /**
     * Retrieves the specified parameter taken the cascaded configuration methods
     * into account.
     *
     * @param key The key of the param as used in JNDI etc.
     * @param defaultValue The default value to be used.
     * @return The value of the parameter or the default value, if not found.
     */
    public String getString(String key, String defaultValue) {
        // Try first from JNDI
        String value = null;
        if (mJNDIContext != null) {
            try {
                // Any bound object is accepted and turned into text with toString, so a JNDI
                // Integer 5 yields "5"; a null binding would throw NullPointerException here.
                value = mJNDIContext.lookup(key).toString();
            } catch (NamingException e) {
                value = null;
            }
        }
        // Then from config file
        if (value == null && mFileConfig != null) {
            // Properties returns null for an absent key, letting the lookup fall through to
            // web.xml.
            value = mFileConfig.getProperty(key);
        }
        // Then from servlet context.
        if (value == null) {
            // An empty string found at an earlier level stops the cascade here and is returned,
            // not the default.
            value = mServletContext.getInitParameter(key);
        }
        // If not found, use default value
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Retrieves the specified parameter taken the cascaded configuration methods
     * into account and returns it parsed as a boolean. The value must be either <em>true</em> or
     * <em>false</em> (ignoreCase). If the parameter cannot be found, the default value is returned.
     *
     * @param key The key of the param as used in JNDI etc.
     * @param defaultValue The default value to be used.
     * @return The value of the parameter or the default value, if not found.
     * @throws ServletException if the option cannot be parsed as a boolean.
     */
    public boolean getBoolean(String key, boolean defaultValue) throws ServletException {
        String asString = getString(key, null);
        if (asString == null) {
            return defaultValue;
        }
        try {
            // Any value other than "true" gives false rather than an exception, so "yes" or "1"
            // quietly read as false and the catch is not reached for bad text.
            return asString.equalsIgnoreCase("true");
        } catch(Exception exc) {
            throw new ServletException("Cannot parse boolean value for " + key + ": " + asString, exc);
        }
    }

    /**
     * Retrieves the specified parameter taken the cascaded configuration methods
     * into account and returns it parsed as a boolean object. The value must be either <em>true</em> or
     * <em>false</em> (ignoreCase). If the parameter cannot be found, the default value is returned.
     *
     * @param key The key of the param as used in JNDI etc.
     * @param defaultValue The default value to be used.
     * @return The value of the parameter or the default value, if not found.
     * @throws ServletException if the option cannot be parsed as a boolean object.
     */
    public Boolean getBooleanObject(String key, Boolean defaultValue) throws ServletException {
        String asString = getString(key, null);
        if (asString == null) {
            return defaultValue;
        }
        try {
            // Same rule as getBoolean: anything but "true" (ignoring case) is false.
            return new Boolean(asString.equalsIgnoreCase("true"));
        } catch(Exception exc) {
            throw new ServletException("Cannot parse boolean value for " + key + ": " + asString, exc);
        }
    }

    /**
     * Retrieves the specified parameter taken the cascaded configuration methods
     * into account and returns it parsed as int. If parameter cannot be found, the default value is returned.
     *
     * @param key The key of the param as used in JNDI etc.
     * @param defaultValue The default value to be used.
     * @return The value of the parameter or the default value, if not found.
     * @throws ServletException if the option cannot be parsed as an int.
     */
    public int getInt(String key, int defaultValue) throws ServletException {
        String asString = getString(key, null);
        if (asString == null) {
            return defaultValue;
        }
        try {
            // decode accepts hex and octal forms, e.g. "0x10" gives 16 and "010" gives 8; values
            // outside the int range throw and are reported as ServletException.
            return Integer.decode(asString).intValue();
        } catch(Exception exc) {
            throw new ServletException("Cannot parse integer value for " + key + ": " + asString, exc);
        }
    }

    /**
     * Retrieves the specified parameter taken the cascaded configuration methods
     * into account and returns it parsed as Integer object. If parameter cannot be found, the default value is returned.
     *
     * @param key The key of the param as used in JNDI etc.
     * @param defaultValue The default value to be used.
     * @return The value of the parameter or the default value, if not found.
     * @throws ServletException if the option cannot be parsed as an Integer object.
     */
    public Integer getIntObject(String key, Integer defaultValue) throws ServletException {
        String asString = getString(key, null);
        if (asString == null) {
            return defaultValue;
        }
        try {
            // Accepts the same hex and octal forms as getInt.
            return Integer.decode(asString);
        } catch(Exception exc) {
            throw new ServletException("Cannot parse integer value for " + key + ": " + asString, exc);
        }
    }

    /**
     * Retrieves the specified parameter taken the cascaded configuration methods
     * into account and returns it parsed as float. If parameter cannot be found, the default value is returned.
     *
     * @param key The key of the param as used in JNDI etc.
     * @param defaultValue The default value to be used.
     * @return The value of the parameter or the default value, if not found.
     * @throws ServletException if the option cannot be parsed as a float.
     */
    public float getFloat(String key, float defaultValue) throws ServletException {
        String asString = getString(key, null);
        if (asString == null) {
            return defaultValue;
        }
        try {
            // Leading and trailing whitespace is tolerated by parseFloat, while an empty string
            // throws.
            return Float.parseFloat(asString);
        } catch(Exception exc) {
            throw new ServletException("Cannot parse float value for " + key + ": " + asString, exc);
        }
    }

    /**
     * Retrieves the specified parameter taken the cascaded configuration methods
     * into account and returns it parsed as Float Object. If parameter cannot be found, the default value is returned.
     *
     * @param key The key of the param as used in JNDI etc.
     * @param defaultValue The default value to be used.
     * @return The value of the parameter or the default value, if not found.
     * @throws ServletException if the option cannot be parsed as a Float object.
     */
    public Float getFloatObject(String key, Float defaultValue) throws ServletException {
        String asString = getString(key, null);
        if (asString == null) {
            return defaultValue;
        }
        try {
            return new Float(Float.parseFloat(asString));
        } catch(Exception exc) {
            throw new ServletException("Cannot parse float value for " + key + ": " + asString, exc);
        }
    }
}
