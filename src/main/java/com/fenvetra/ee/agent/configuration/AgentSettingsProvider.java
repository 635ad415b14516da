/*
 * Supplies the credential resolver with two parts: controller credentials built from the
 * controller options and the account setting, and a NodeNameSink carrying the application, tier
 * and node names. collect builds each part lazily and keeps it once non-null, so later calls only
 * fill in what is still missing. Without a resolver callback the names are resolved at once; with
 * one, the callback is seeded with the configured names and, while still pending, linked to the
 * sink. Username, session and hosts are never provided.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;
import com.fenvetra.ee.agent.resolver.ConfigGate;
import com.fenvetra.ee.agent.resolver.ControllerInfoResolver;
import com.fenvetra.ee.agent.resolver.NamedExitCallCollector;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.resolver.ResolverCallback;
import com.fenvetra.ee.agent.resolver.SessionInfo;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The agent's own settings as a source of the credential resolver: the controller, the account and its access key,
 * and the application, tier and node names. Each setting is read from the {@code -javaagent} arguments (a comma
 * separated list of properties), else from the system properties, else from the agent's configuration. A node name
 * the settings leave out is resolved while the application starts, through the resolver callback, which the kernel
 * starts once its services have started.
 */
class AgentSettingsProvider implements NamedExitCallCollector {

    // The first commit hides the setting names of the account and of the node's names: left blank.
    static final String ACCOUNT_NAME = "";
    static final String APPLICATION_NAME = "";
    static final String TIER_NAME = "";
    static final String NODE_NAME = "";

    private static final String[] CONTROLLER_OPTIONS = {ConfigGate.CONTROLLER_HOST, ConfigGate.CONTROLLER_PORT,
            ConfigGate.CONTROLLER_SSL_ENABLED, ConfigGate.KEY_STORE_FILE, ConfigGate.KEY_STORE_PASSWORD};

    private final AgentLogger logger;
    private final ResolverCallback resolverCallback;
    private final String accountKey;
    private final Properties agentArguments = new Properties();

    private ConfigGate credentials;
    private NodeNameSink token;

    AgentSettingsProvider(AgentLogger logger, ResolverCallback resolverCallback, String accountKey,
                          String agentProperties) {
        this.logger = logger;
        this.resolverCallback = resolverCallback;
        this.accountKey = accountKey;
        if (agentProperties != null) {
            try {
                // Properties.load treats a backslash as an escape and a line break as the end of
                // an entry. Backslashes are therefore doubled and commas turned into line breaks,
                // so "store=C:\k,port=443" loads as store=C:\k and port=443. A value cannot hold a
                // comma.
                agentArguments.load(new StringReader(agentProperties.replace("\\", "\\\\").replace(',', '\n')));
            } catch (IOException e) {
                logger.error("Could not read the agent arguments " + agentProperties, e);
            }
        }
    }

    /**
     * The first source with a non-null value wins. The result is null when none of the three has
     * the name.
     */
    String getSetting(String name) {
        String value = agentArguments.getProperty(name);
        if (value == null) {
            value = SystemProperties.getProperty(name);
        }
        if (value == null) {
            value = AgentConfig.getInstance().getProperty(name);
        }
        return value;
    }

    public void collect() {
        // Credentials are built on the first collect only, so settings changed later are not
        // picked up.
        if (credentials == null) {
            Map<String, String> options = new HashMap<String, String>();
            for (String option : CONTROLLER_OPTIONS) {
                String value = getSetting(option);
                // Options set nowhere are left out of the map rather than mapped to null.
                if (value != null) {
                    options.put(option, value);
                }
            }
            String account = getSetting(ACCOUNT_NAME);
            credentials = new ConfigGate(account, account, null, null, accountKey, false, null, null, options);
        }
        // Tried again on each collect while resolveNames gives null. That happens only without a
        // callback, when the resolver yields no result.
        if (token == null) {
            token = resolveNames();
        }
    }

    /**
     * @return the node's names; null while they are not known and no callback resolves them
     */
    private NodeNameSink resolveNames() {
        String[] names = {getSetting(APPLICATION_NAME), getSetting(TIER_NAME), getSetting(NODE_NAME)};
        // Without a callback, the resolver runs synchronously on the caller's thread.
        if (resolverCallback == null) {
            ControllerInfoResolver resolver = new ControllerInfoResolver(logger, names);
            resolver.run();
            return resolver.getResult();
        }
        resolverCallback.setAppName(names[0]);
        resolverCallback.setTierName(names[1]);
        resolverCallback.setNodeName(names[2]);
        resolverCallback.resolve();
        // The last argument records whether the callback had finished when the sink was made.
        NodeNameSink sink = new NodeNameSink(resolverCallback.getAppName(), resolverCallback.getTierName(),
                resolverCallback.getNodeName(), !resolverCallback.isPending());
        // While pending, sink and callback refer to each other, so names resolved later reach the
        // sink.
        if (resolverCallback.isPending()) {
            sink.setResolverCallback(resolverCallback);
            resolverCallback.setListener(sink);
        }
        return sink;
    }

    /**
     * These answers are fixed: this provider offers credentials and a token only. The has methods
     * report whether collect has built them yet.
     */
    public boolean providesUsername() {
        return false;
    }

    public boolean providesCredentials() {
        return true;
    }

    public boolean providesToken() {
        return true;
    }

    public boolean providesSession() {
        return false;
    }

    public boolean providesHosts() {
        return false;
    }

    public boolean hasUsername() {
        return false;
    }

    public boolean hasCredentials() {
        return credentials != null;
    }

    public boolean hasToken() {
        return token != null;
    }

    public boolean hasSession() {
        return false;
    }

    public boolean hasHosts() {
        return false;
    }

    public String getUsername() {
        return null;
    }

    public ConfigGate getCredentials() {
        return credentials;
    }

    public NodeNameSink getToken() {
        return token;
    }

    public SessionInfo getSession() {
        return null;
    }

    public String[] getHosts() {
        return null;
    }
}
