/*
 * Starts the proxy agent as a standalone process from the command line. A static initializer first
 * fills every property name and message through unxor, then sets up file logging under the install
 * directory and prepares multi-node support; if any of that fails it prints to the console and
 * exits. main then configures ProxyServer either from a configuration directory or from a node id
 * read as a port, and starts it. If enabled, it launches the proxy with a subset of system
 * properties gathered by collectSystemProperties, and finally parks the main thread so the process
 * keeps running.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LogRepositorySelector;
import com.fenvetra.ee.util.FileCleaner;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.FileAppender;
import com.fenvetra.util.org.apache.log4j.LogManager;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.xml.DOMConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Command-line entry point that starts an instance of the proxy agent.
 */
public class ProxyControlEntryPoint
{

	/**
	 * Name of the logging configuration file, joined below to the install directory and the
	 * agent's config directory name.
	 */
	private static final String logFileName;
	public static final String dirProperty;
	private static final String proxyEnabledProperty ;
	private static final String nodeIdProperty;
	private static final Logger logger ;
	/**
	 * Table of 37 messages and property names filled once in the static block; main and
	 * collectSystemProperties read slots by index, so moving a slot changes which property or
	 * message is used.
	 */
	private static final String[] strings ;

	
	static {
		// These constants are assigned before the logging setup because it needs logFileName to
		// build the configuration path.
		nodeIdProperty = unxor("");
		dirProperty = unxor("");
		proxyEnabledProperty = unxor("");
		logFileName = unxor("");

		String[] ss = new String[37];
		ss[0] = unxor("");
		ss[1] = unxor("");
		ss[2] = unxor("");
		ss[3] = unxor("");
		ss[4] = unxor("");
		ss[5] = unxor("");
		ss[6] = unxor("");
		ss[7] = unxor("");
		ss[8] = unxor("");
		ss[9] = unxor("");
		ss[10] = unxor("");
		ss[11] = unxor("");
		ss[12] = unxor("");
		ss[13] = unxor("");
		ss[14] = unxor("");
		ss[15] = unxor("");
		ss[16] = unxor("");
		ss[17] = unxor("");
		ss[18] = unxor("");
		ss[19] = unxor("");
		ss[20] = unxor("");
		ss[21] = unxor("");
		ss[22] = unxor("");
		ss[23] = unxor("");
		ss[24] = unxor("");
		ss[25] = unxor("");
		ss[26] = unxor("");
		ss[27] = unxor("");
		ss[28] = unxor("");
		ss[29] = unxor("");
		ss[30] = unxor("");
		ss[31] = unxor("");
		ss[32] = unxor("");
		ss[33] = unxor("");
		ss[34] = unxor("");
		ss[35] = unxor("");
		ss[36] = unxor("");
		strings = ss;

		// initialize the logging
		try
		{
			final String installDir = Proxy.getInstallDirectory();
			final String loggerConfigFileName = installDir + File.separator + JavaAgent.configDirName + File.separator
					+ logFileName;
			
			// The log directory comes from a system property, falling back to the install
			// directory when unset; the raw value is also handed to createEnvironment below.
			String logDirProperty = System.getProperty(unxor(""), installDir);

			// configure logger
			String logDirPath = Proxy.resolveConfigFile(logDirProperty);
			FileCleaner.verifyFile(new File(loggerConfigFileName), true, false);
			FileAppender.setAgentLogDir(logDirPath);
			LogManager.setRepositorySelector(new LogRepositorySelector(), null);
			
			DOMConfigurator.configure(loggerConfigFileName);
			FileCleaner.verifyDirectoryPath(logDirPath, true, true);
			
			// set up multi node support
			Map<String, String> multinodeProps = new HashMap<String, String>();
			multinodeProps.put(unxor(""), unxor(""));
			
			// The manager is a singleton; it gets one fixed key/value before createEnvironment,
			// and main later reuses the same instance to start the proxy.
			ProxyMultiNodeManager manager = ProxyMultiNodeManager.getInstance();
			manager.configure(multinodeProps);
			manager.createEnvironment(installDir, logDirProperty);
		}
		catch (Exception e)
		{
			// Log to console since logging to file failed
			System.out.println(unxor(""));
			e.printStackTrace();
			// A setup failure ends the JVM with status 0 here, so logger is only assigned once
			// setup has succeeded.
			System.exit(0);
		}

		logger = Logger.getLogger(unxor(""));
	}

	public static void main(String[] args)
	{
		try
		{
			logger.info(strings[10]);
			AgentKernel.getInstance().setStandaloneMode(true);

			// Stays 0 on the configuration-directory path; only the node-id path parses and passes
			// a port.
			int port = 0;

			final String overrideConfigDir = System.getProperty(strings[3]);
			final String nodeId = System.getProperty(nodeIdProperty);
			// Without a node id, a configuration directory property is required; if it is missing,
			// a ConfigurationException reaches the outer catch and the process exits.
			if (nodeId == null)
			{
				if (overrideConfigDir == null)
				{
					throw new ConfigurationException(strings[4]);
				}
				logger.info(strings[6]+overrideConfigDir);
				FileCleaner.verifyDirectory(new File(overrideConfigDir), true, true);
				ProxyServer.initialize(overrideConfigDir);
				// Even after a successful initialize, a set AgentFlags.stateG2 aborts start-up
				// with the same message as a missing directory.
				if (AgentFlags.stateG2)
				    throw new ConfigurationException(strings[4]);
			}
			else
			{
			    try
			    {
				    // For example, node id "9000" gives port 9000, while "abc" throws
				    // NumberFormatException, a subclass of IllegalArgumentException, which is
				    // rethrown as ConfigurationException.
				    port = Integer.parseInt(nodeId);
					logger.info(strings[8]+port);
				    ProxyServer.setPort(port);
			    }
				catch (IllegalArgumentException e)
				{
					throw new ConfigurationException(strings[1]);
				}
			}
			// Reached on both paths, and the server receives the full set of system properties.
			ProxyServer.start2(System.getProperties());
			logger.info(strings[7]);

			// start up the proxy if it is enabled
			final boolean proxyEnabled = StringUtils.toBoolean(System.getProperty(proxyEnabledProperty), false);
			// The flag defaults to false, so an absent property leaves the proxy off.
			logger.info(strings[0]+proxyEnabled);
			if (proxyEnabled)
			{
				try
				{
					// A proxy start failure is logged as fatal but swallowed, so the server
					// started above keeps running.
					Properties systemProperties = collectSystemProperties();
					ProxyMultiNodeManager.getInstance().startProxy(systemProperties);
				}
				catch (Exception e)
				{
					// keep running even if the proxy fails to start
					logger.fatal(strings[9], e);
				}
			}

			// block the current thread to keep the process from exiting
			if (JavaAgent.isStandaloneMode() && System.getProperty(strings[5]) == null)
			{
				// A thread joining itself waits for its own end, so the main thread blocks
				// indefinitely; this is skipped outside standalone mode or when the checked
				// property is set.
				Thread.currentThread().join();
			}
		}
		catch (Exception e)
		{
			// Any configuration or start-up error lands here, is logged, and ends the process with
			// status 0.
			logger.error(strings[2], e);
			System.exit(0);
		}
	}
    /**
     * Copies selected system properties into a new Properties under different keys, skipping unset
     * ones, so the result may be empty. Nested entries are read only when their enclosing property
     * is present.
     */
    private static Properties collectSystemProperties()
    {

        Properties systemProperties = new Properties();
        String property = null;

        if ( ( property = System.getProperty( strings[30] ) ) != null )
        {
            systemProperties.put( strings[13], property );
        }

        if ( ( property = System.getProperty( strings[33] ) ) != null )
        {
            systemProperties.put( strings[34], property );
        }

        if ( ( property = System.getProperty( strings[27] ) ) != null )
        {
            systemProperties.put( strings[22], property );
        }

        if ( ( property = System.getProperty( strings[25] ) ) != null )
        {
            systemProperties.put( strings[26], property );
        }

        if ( ( property = System.getProperty( strings[12] ) ) != null )
        {
            systemProperties.put( strings[32], property );
        }

        if ( ( property = System.getProperty( strings[24] ) ) != null )
        {
            // Stored as "true" or "false" via toBoolean with default false, rather than the raw
            // text.
            systemProperties.put( strings[18], Boolean.toString( StringUtils.toBoolean( property, false ) ) );
        }

        if ( ( property = System.getProperty( strings[16] ) ) != null )
        {
            systemProperties.put( strings[23], property );

            if ( ( property = System.getProperty( strings[11] ) ) != null )
            {
                systemProperties.put( strings[21], property );
            }
        }

        if ( ( property = System.getProperty( strings[15] ) ) != null )
        {
            systemProperties.put( strings[35], property );

            if ( ( property = System.getProperty( strings[28] ) ) != null )
            {
                systemProperties.put( strings[36], property );
            }

            if ( ( property = System.getProperty( strings[17] ) ) != null )
            {
                systemProperties.put( strings[31], property );

                // Copied only when strings[15] and strings[17] are both set.
                if ( ( property = System.getProperty( strings[29] ) ) != null )
                {
                    systemProperties.put( strings[14], property );
                }
            }
        }

        if ( ( property = System.getProperty( strings[20] ) ) != null )
        {
            systemProperties.put( strings[19], property );
        }
        return systemProperties;
    }

	// decodes a string stored with a repeating five-key xor
	private static String unxor(final String value)
	{
		// Each character is xored with a key chosen by its index mod 5, so index 5 reuses the key
		// of index 0.
		final char[] chars = value.toCharArray();
		// A one-character input gets an extra xor with 0x48 before the loop, so its character is
		// xored with 0x48 and then 0x64; for example, 0x41 becomes 0x09 and then 0x6D.
		if (chars.length == 1) {
			chars[0] ^= (char)0x48;
		}

		int n = chars.length;
		for (int i = 0; i < n; i++) {
			switch (i % 5) {
				case 0:	chars[i] ^= (char)0x64; break;
				case 1: chars[i] ^= (char)0x7b; break;
				case 2: chars[i] ^= (char)0x2d; break;
				case 3: chars[i] ^= (char)0x3c; break;
				default: chars[i] ^= (char)0x48; break;
			}

		}

		// Interned so that equal results share one String instance.
		return new String(chars).intern();
	}

}
