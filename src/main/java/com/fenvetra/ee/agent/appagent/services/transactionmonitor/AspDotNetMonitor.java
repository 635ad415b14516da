/*
 * Provides the ASP.NET entry-point monitor by plugging a DotNetMonitorLogger tracker, a
 * per-instance DefaultConfigSource and a MonitorContextListener into the lifecycle that
 * AbstractEntryPointMonitor drives. The static applyNamingScheme finds the registered ASP.NET
 * delegate and picks one of its naming schemes by platform. It writes that scheme into the
 * delegate's discovery config when the config already exists. Otherwise it parks the scheme in a
 * static field, and initialize copies it into the discovery config once the superclass has set the
 * instance up.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.DotNetMonitorLogger;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Entry point monitor for ASP.NET transactions.
 */
public class AspDotNetMonitor extends AbstractEntryPointMonitor {
    private static final Logger logger;
    /**
     * Per-instance source handed out by getConfigFactory; each monitor has its own.
     */
    private DefaultConfigSource defaultConfigSource = new DefaultConfigSource();

    /**
     * Naming scheme to apply to the discovery config once it is available
     */
    private static AgentConfig namingScheme;

    @Override
    protected String getElementName() {
        return strings[2];
    }

    private static final String[] strings;

    static {
        // Three-entry table: index 0 and 1 are the keys looked up in getNamingSchemes for
        // non-Linux and Linux hosts, and index 2 is the element name.
        strings = new String[] {
                xorToString(xorToChars("")),
                xorToString(xorToChars("")),
                xorToString(xorToChars(""))
        };

        String logKey = xorToString(xorToChars(""));
        logger = Logger.getLogger(logKey);
        namingScheme = null;
    }

    @Override
    protected MonitorLogger getTracker() {
        // A fresh tracker is created on every call rather than cached.
        return new DotNetMonitorLogger();
    }

    /**
     * @return the local {@link ConfigSource}
     */
    @Override
    public ConfigSource getConfigFactory() {
        return defaultConfigSource;
    }

    @Override
    protected void initializeState() {
        int serializer = AgentFlags.guardCounter;
        // Registers the listener, bound to this monitor's monitorService, with stateHolder.
        stateHolder.register(new MonitorContextListener(monitorService));

        if (serializer != 0) {
            AgentFlags.guardToggle = !AgentFlags.guardToggle;
        }
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        // The superclass runs first so the match-point config is in place before a pending scheme
        // is applied; getMatchPointConfig().getDiscoveryConfig() is then dereferenced here without
        // a null check.
        super.initialize(configData, configManager);
        if (null != AspDotNetMonitor.namingScheme) {
            getMatchPointConfig().getDiscoveryConfig().setNamingScheme(namingScheme);
        }
    }

    public static void applyNamingScheme(boolean isLinux) {
        int serializer = AgentFlags.guardCounter;
        // Looks up the delegate registered for ASP_DOTNET and casts it; with no registered
        // delegate the method returns and leaves the pending scheme untouched.
        AspDotNetMonitor aspDotNetMonitor = (AspDotNetMonitor) TransactionMonitorService4.getEntryPointDelegate(TransactionEntryPointType.ASP_DOTNET);

        if (null == aspDotNetMonitor) return;
        // Cleared before the lookup, so when no scheme matches, nothing stays pending for a later
        // initialize.
        AspDotNetMonitor.namingScheme = null;
        // isLinux true selects the key at strings[1]; false selects strings[0].
        AgentConfig namingScheme = aspDotNetMonitor.getNamingSchemes().get(isLinux ? strings[1] : strings[0]);
        if (null == namingScheme) return;

        // Both the match-point config and its discovery config must exist to apply the scheme
        // directly; if either is null the scheme is stored for initialize instead.
        if ((null != aspDotNetMonitor.getMatchPointConfig()) && (aspDotNetMonitor.getMatchPointConfig().getDiscoveryConfig() != null)) {
            aspDotNetMonitor.getMatchPointConfig().getDiscoveryConfig().setNamingScheme(namingScheme);
            if (serializer != 0) AspDotNetMonitor.namingScheme = namingScheme;
        } else {
            AspDotNetMonitor.namingScheme = namingScheme;
        }

        if (AgentFlags.guardToggle) {
            serializer++;
            AgentFlags.guardCounter = serializer;
        }
    }


    // Decodes the obfuscated string constants
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets an extra XOR with the same value that xorToString uses for
        // positions 4, 9 and so on.
        if (chars.length == 1) chars[0] ^= 126;
        return chars;
    }

    private static String xorToString(char[] chars) {
        int len = chars.length;
        for (int i=0; i<len; i++) {
            int tmp = 0;
            // The XOR key cycles through five constants by position modulo 5, so index 5 reuses
            // the key of index 0.
            switch (i % 5) {
                case 0:
                    tmp = 59;
                    break;
                case 1:
                    tmp = 81;
                    break;
                case 2:
                    tmp = 7;
                    break;
                case 3:
                    tmp = 79;
                    break;
                default:
                    tmp = 126;
                    break;
            }

            chars[i] ^= tmp;
        }

        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }
}
