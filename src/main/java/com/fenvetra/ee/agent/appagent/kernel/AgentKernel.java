/*
 * Keeps one shared record of the agent's lifecycle and settings, reached through getInstance or
 * getContext, which return the same object. Package code moves it forward: initializing records
 * the agent, its mode and its folders, started stores the controller channel, and shuttingDown
 * ends it. setEnabled and setNodeName change their values independently of the lifecycle state.
 * Every field is volatile, so readers on any thread see the latest write without locking. Many
 * getters are aliases of the same field, and the flags that have no setter here keep their initial
 * values.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * The state of the running agent, read by the services: what kind of agent it is, where it is installed, how far its
 * start has come and whether the controller has it enabled.
 */
public class AgentKernel {

    private static final AgentKernel instance = new AgentKernel();

    /**
     * The lifecycle only moves forward through these values in order. NEW holds until initializing
     * is called, and nothing in this class moves the state back.
     */
    private enum State { NEW, INITIALIZING, STARTED, SHUTTING_DOWN }

    private volatile State state = State.NEW;
    /**
     * Starts true, so the agent counts as enabled before anything turns it off. It is toggled by
     * setEnabled regardless of the lifecycle state.
     */
    private volatile boolean enabled = true;
    private volatile AgentType agentType;
    private volatile Object agentInfo;
    private volatile boolean standalone;
    private volatile boolean embeddedConfig;
    private volatile boolean hostInfoHidden;
    private volatile boolean taggingEnabled;
    private volatile boolean attributeCaptureEnabled;
    private volatile boolean devMode;
    private volatile boolean restricted;
    private volatile boolean poolingDisabled;
    /**
     * Starts true, unlike the other feature flags, which start false.
     */
    private volatile boolean caseSensitive = true;
    private volatile AccountProfile accountProfile;
    private volatile String installDir;
    private volatile String runtimeDir;
    private volatile String nodeName;
    private volatile IConfigurationChannel agentIdentity;
    private volatile boolean sequentialMode;
    private volatile boolean exitCallMappingEnabled;

    public static AgentKernel getInstance() {
        return instance;
    }

    /**
     * @return the agent's state as the configuration readers ask it
     */
    public static AgentKernel getContext() {
        return instance;
    }

    void initializing(Object agent, boolean standalone, boolean embeddedConfig, AgentType type, String installDir,
                      String runtimeDir) {
        this.agentInfo = agent;
        this.standalone = standalone;
        this.embeddedConfig = embeddedConfig;
        this.agentType = type;
        this.installDir = installDir;
        this.runtimeDir = runtimeDir;
        // The state is written last. Because it is volatile, a thread that reads INITIALIZING or a
        // later state is guaranteed to also see the fields assigned above it.
        this.state = State.INITIALIZING;
    }

    void started(IConfigurationChannel channel) {
        // The channel is set before the state, so any thread that sees STARTED also sees it.
        // Before that, getAgentIdentity and getControllerInfo return null.
        agentIdentity = channel;
        state = State.STARTED;
    }

    /**
     * @return the channel to the controller, which holds the agent's identity there, once the agent has started
     */
    public IConfigurationChannel getAgentIdentity() {
        return agentIdentity;
    }

    /**
     * @return the same channel, as the controller requests carry it
     */
    public IConfigurationChannel getControllerInfo() {
        return agentIdentity;
    }

    /**
     * @return the account's profile from the controller, or null while none came (nothing reads one yet)
     */
    public AccountProfile getAccountProfile() {
        return accountProfile;
    }

    void shuttingDown() {
        state = State.SHUTTING_DOWN;
    }

    void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the agent that is starting or running, or null before the start
     */
    public Object getAgentInfo() {
        return agentInfo;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public boolean isDotNet() {
        // Returns false while the type is still null before initializing, as well as for every
        // other type.
        return agentType == AgentType.DOT_NET_APP_AGENT;
    }

    /**
     * @return true when the agent runs in its own JVM (the proxy) rather than loaded into an application
     */
    public boolean isStandaloneMode() {
        return standalone;
    }

    /** The proxy's control JVM, which starts no agent of its own, runs standalone. */
    public void setStandaloneMode(boolean standalone) {
        this.standalone = standalone;
    }

    /**
     * @return true when the install folder has no configuration folder, so the agent reads the configuration
     * shipped with it
     */
    public boolean useEmbeddedConfig() {
        return embeddedConfig;
    }

    public boolean isConfigStoredInMemory() {
        return embeddedConfig;
    }

    public boolean isClasspathConfig() {
        return embeddedConfig;
    }

    /**
     * @return whether the registration leaves out the host's description; nothing in the agent turns this on yet
     */
    public boolean isHostInfoHidden() {
        return hostInfoHidden;
    }

    /**
     * @return whether the registration tags the diagnostic data; nothing in the agent turns this on yet
     */
    public boolean isTaggingEnabled() {
        return taggingEnabled;
    }

    /**
     * @return whether request attributes are copied into the transaction's data; nothing in the agent turns this on yet
     */
    public boolean isAttributeCaptureEnabled() {
        return attributeCaptureEnabled;
    }

    /**
     * @return whether snapshots are taken in development mode; nothing in the agent turns this on yet
     */
    public boolean isDevMode() {
        return devMode;
    }

    /**
     * @return whether the agent may not instrument classes when its configuration changes; nothing in the agent
     * turns this on yet
     */
    public boolean isRestricted() {
        return restricted;
    }

    /**
     * @return whether exit calls are kept without pooling; nothing in the agent turns this on yet
     */
    public boolean isPoolingDisabled() {
        return poolingDisabled;
    }

    /** @return whether transactions hand their sequence state on to the transactions they start */
    public boolean isSequentialMode() {
        return sequentialMode;
    }

    public void setSequentialMode(boolean sequentialMode) {
        this.sequentialMode = sequentialMode;
    }

    /** @return whether the names calling tiers give their exit calls are read from the correlation header */
    public boolean isExitCallMappingEnabled() {
        return exitCallMappingEnabled;
    }

    /**
     * @return whether request paths are matched against the naming and exclude rules case-sensitively; nothing in the
     * agent turns this off yet
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * @return the node settings: the node's name once the registration resolved it
     */
    public AgentKernel getNodeConfig() {
        // Returns this same object, so node settings are read through the kernel state's own
        // getters, such as getNodeName.
        return this;
    }

    public boolean isNodeNameEnabled() {
        // A null name means none has been resolved yet, so this turns true only once setNodeName
        // receives a non-null value.
        return nodeName != null;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getAgentInstallDirPath() {
        return installDir;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getAgentRuntimeDirPath() {
        return runtimeDir;
    }

    public String getRuntimeDirectory() {
        return runtimeDir;
    }

    /**
     * @return the version of the agent jar
     */
    public String getVersion() {
        // Read from the manifest of the jar this class was loaded from. Package returns null when
        // the manifest carries no implementation version, so a null version is possible.
        return AgentKernel.class.getPackage().getImplementationVersion();
    }

    public String getAgentVersion() {
        return getVersion();
    }

    /**
     * @return true until the agent's start has finished
     */
    public boolean isStarting() {
        // Both before initializing and during it count as starting. STARTED and SHUTTING_DOWN do
        // not, so a shutdown never looks like a start.
        return state == State.NEW || state == State.INITIALIZING;
    }

    public boolean isInitializing() {
        return state == State.INITIALIZING;
    }

    public boolean isStarted() {
        return state == State.STARTED;
    }

    public boolean isRunning() {
        return isStarted();
    }

    public boolean isReady() {
        return isStarted();
    }

    public boolean isShuttingDown() {
        return state == State.SHUTTING_DOWN;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        // Needs both conditions. A started agent that has been disabled is not active, and neither
        // is an enabled one still starting: enabled true with state INITIALIZING gives false.
        return enabled && state == State.STARTED;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public boolean isSuspended() {
        // Gives the same answer as isDisabled; both depend only on the enabled flag, not on the
        // lifecycle state.
        return !enabled;
    }
}
