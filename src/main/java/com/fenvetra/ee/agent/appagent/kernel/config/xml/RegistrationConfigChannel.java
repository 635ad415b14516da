/*
 * Keeps the agent's registration with the controller and its enabled or disabled state. The
 * constructor reads node and controller settings and the disabled and retry keys from AgentConfig,
 * then registers itself as the service handler for both keys, so later changes arrive at
 * onPropertyChanged. startChannel schedules the clock-skew handler and, in IP/port mode or when
 * alwaysRegister is set, launches a RegistrationTask. performRegistration builds a
 * RegistrationMessage from the node-name resolver or a reregister ticket, sends it, stores the ids
 * from a registered response in volatile fields read by the getters, and tells registration
 * listeners. requestConfiguration and applyConfiguration carry configuration between the
 * controller and the property listeners, while updateAgentDisabled derives the disabled state from
 * three flags and pushes it to the interceptor boot and the agent.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ClockSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.ConfigDataChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.ControllerClientFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.ValueChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigPropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.RegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.ServiceHandler;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEvent;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEventListener;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugAgentEvent;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.resolver.ResolverCallback;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.SystemInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.parser.NameValuePairParser;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.RegistrationMessage;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.ThreadLauncher;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ClockImpl;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two roles: the service handler for its two AgentConfig keys, and the configuration
 * channel that other agent parts query for ids, names and state. Ids are published through
 * volatile fields, so a getter on any thread sees the values written by whichever thread ran the
 * registration.
 */
public class RegistrationConfigChannel implements ServiceHandler, IConfigurationChannel {
    static final Logger logger;
    private static final AgentLogger logAdapter;
    private static final String retryCountKey;
    private static final String disabledKey;
    /**
     * Only the first five consecutive null registration responses log a warning. failureCount
     * keeps counting past that and drops back to zero on the next non-null response.
     */
    private static final int maxWarnings = 5;
    /**
     * Keyed by property name, so adding a second listener under the same name replaces the first.
     * The concurrent map lets requestConfiguration and applyConfiguration iterate while
     * addListener runs on another thread.
     */
    private final Map<String, ConfigPropertyListener> listeners = new ConcurrentHashMap<>();
    private final String uniqueHostInformation;
    private final String controllerHost;
    private final int controllerPort;
    private final NodeNameSink resolver;
    /**
     * The default of 3 stays unless AgentConfig holds the retry key at construction. A later
     * change arrives through onPropertyChanged, which parses it with Integer.parseInt.
     */
    private int retryLimit = 3;
    /**
     * Raised when a parsed registration response is null and reset to zero by any non-null
     * response.
     */
    private int failureCount = 0;
    /**
     * These id strings stay null until performRegistration receives a response that reports the
     * node as registered.
     */
    volatile String machineId;
    volatile String nodeIdString;
    private volatile String componentIdString;
    volatile String applicationId;
    private volatile String serverId;
    private volatile String vendorId;
    /**
     * Numeric forms of the component and node ids. They come from the same registered response;
     * the component id string is run through Long.parseLong before it is stored here.
     */
    final Clock componentIdHolder = new ClockImpl();
    private final Clock nodeIdHolder = new ClockImpl();
    String nodeName;
    String agentVersion;
    private final String uniqueNodeName;
    private final ClockSkewHandler skewHandler;
    private boolean testMode;
    private boolean alwaysRegister;
    private volatile boolean joinTier;
    /**
     * The combined state. updateAgentDisabled recomputes it as stopReporting or disabledFromConfig
     * or disabledByController. The constructor seeds it directly from the disabled key, while
     * disabledFromConfig starts false. So a disabled value of true at startup leaves
     * disabledFromConfig false, and a later true from onPropertyChanged still counts as a change.
     */
    private volatile boolean agentDisabled;
    private volatile boolean disabledFromConfig;
    private volatile boolean stopReporting;
    private volatile boolean disabledByController;
    private volatile String serverVersion;
    private final ChannelConfigurationContext configContext;
    private int fullConfigRequests = 0;
    private final AccountKeyManager accountKeyManager;
    private Version controllerVersion;
    private final String[] nodeProperties;
    private volatile String accountKeyJava;
    private static volatile AccountProfile accountProfile;
    private volatile String accountGuid;
    private volatile String controllerGuid;
    /**
     * Read once in the static initializer from a system property. When it is non-null, it replaces
     * the controller GUID from every registered response.
     */
    private static String controllerGuidOverride;
    /**
     * Guarded by synchronizing on the set itself in register, deregister and notify.
     */
    private final Set<RegistrationCompleteListener> registrationListeners = new HashSet<>();
    /**
     * Starts false and is switched to true only by compareAndSet in
     * receivedContinuingTranFromSameComponent. This makes the tier rename happen at most once per
     * instance.
     */
    private final ToggleFlag continuingTranFilter = new DefaultToggleGate(false);
    /**
     * Stays true until a registered response supplies its own value.
     */
    private volatile boolean supportCrossAppCorrelation = true;
    /**
     * Counts configuration answers handed to listeners, and saturates rather than wrapping.
     */
    private volatile int fullConfigRequestsCount = 0;
    /**
     * Walked by notifyConnectivityEvent. When flagB is nonzero, only the first listener in the
     * set's iteration order is called.
     */
    private final Set<ConnectivityEventListener> eventListeners = new HashSet<>();
    /**
     * Filled by the static initializer with 64 decoded entries, used by index for log messages,
     * property names and map keys throughout the class.
     */
    private static final String[] stringTable;

    public RegistrationConfigChannel(ChannelSettings config) {
        // Read once at entry, so the flagA toggle at the end uses the value seen at the start.
        int flagB = AgentFlags.flagB;
        controllerHost = config.getControllerHost();
        controllerPort = config.getControllerPort();
        uniqueHostInformation = config.getUniqueHostInformation();
        nodeProperties = config.getNodeProperties();
        nodeName = config.getNodeName();
        agentVersion = config.getAgentVersion();
        uniqueNodeName = config.getUniqueNodeName();
        resolver = config.getResolver();
        // Seeds the disabled state from AgentConfig, defaulting to false. It is passed straight to
        // the interceptor boot before any other setup.
        agentDisabled = AgentConfig.getInstance().getBoolean(disabledKey, false);
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);
        skewHandler = new ClockSkewHandler();
        // Keeps the default of 3 when the key is absent.
        retryLimit = AgentConfig.getInstance().getInt(retryCountKey, retryLimit);
        new StartupSettingsApplier().apply(config.getStartupSettings());
        // Registering for both keys routes later changes of either one to onPropertyChanged.
        AgentConfig.getInstance().registerServiceHandler(disabledKey, this);
        AgentConfig.getInstance().registerServiceHandler(retryCountKey, this);
        // The context and the key manager receive this channel, and they are created after every
        // node and controller field above has been assigned.
        configContext = new ChannelConfigurationContext(this);
        accountKeyManager = new AccountKeyManager(this);
        // When flagB is nonzero, flips the global flagA.
        if (flagB != 0) {
            AgentFlags.flagA = !AgentFlags.flagA;
        }
    }

    @Override
    public ConfigurationContext getConfigurationContext() {
        return configContext;
    }

    @Override
    public String getControllerHost() {
        return controllerHost;
    }

    @Override
    public int getControllerPort() {
        return controllerPort;
    }

    @Override
    public String getComponentName() {
        // Delegates to the resolver on each call, so the result reflects a tier rename made
        // through setComponentName.
        return resolver.getComponentName();
    }

    @Override
    public String getComponentNodeName() {
        return resolver.getNodeName();
    }

    @Override
    public String getMachineID() {
        return machineId;
    }

    @Override
    public String getNodeIDString() {
        return nodeIdString;
    }

    @Override
    public String getComponentIDString() {
        return componentIdString;
    }

    @Override
    public long getComponentID() {
        // Returns the long held in componentIdHolder, which a registered response sets.
        return componentIdHolder.get();
    }

    @Override
    public long getNodeID() {
        return nodeIdHolder.get();
    }

    @Override
    public String getApplicationID() {
        return applicationId;
    }

    public String getVendorID() {
        return vendorId;
    }

    public String getServerID() {
        return serverId;
    }

    public Version getControllerVersion() {
        return controllerVersion;
    }

    @Override
    public String getAccountKeyJava() {
        return accountKeyJava;
    }

    @Override
    public String getAccountGUID() {
        return accountGuid;
    }

    @Override
    public String getControllerGUID() {
        return controllerGuid;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    @Override
    public void addListener(String propertyName, ConfigPropertyListener listener) {
        listeners.put(propertyName, listener);
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setAlwaysRegister(boolean alwaysRegister) {
        this.alwaysRegister = alwaysRegister;
    }

    /**
     * Sets alwaysRegister. That makes startChannel launch registration even outside IP/port mode.
     */
    public void setBootstrapOverride(boolean bootstrapOverride) {
        setAlwaysRegister(bootstrapOverride);
    }

    public void setJoinTier(boolean joinTier) {
        this.joinTier = joinTier;
    }

    boolean isJoinTier() {
        return joinTier;
    }

    public void finishStart() {
        logger.info("Configuration channel started; registered: " + isRegistered() + ", joins its tier: " + joinTier);
    }

    @Override
    public boolean isAgentEnabled() {
        return !agentDisabled;
    }

    @Override
    public boolean isRegistered() {
        return configContext.isRegistered();
    }

    @Override
    public String getApplicationName() {
        return resolver.getApplicationName();
    }

    public void setAccountKey(String accountKey) {
        accountKeyManager.setAccountKey(accountKey);
    }

    @Override
    public String getAccountKey() {
        return accountKeyManager.getAccountKey();
    }

    @Override
    public boolean isStopReportingData() {
        return stopReporting;
    }

    public boolean isInitializedAndAgentEnabled() {
        return !agentDisabled && isInitialized();
    }

    /**
     * True only while the context's current state object is a CorrelationInterceptor.
     */
    public boolean isInitialized() {
        return configContext.getCurrentState() instanceof CorrelationInterceptor;
    }

    @Override
    public SkewHandler getSkewHandler() {
        return skewHandler;
    }

    public void incrementFullConfigRequests() {
        // Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
        if (fullConfigRequestsCount < Integer.MAX_VALUE) {
            fullConfigRequestsCount++;
        }
    }

    @Override
    public int getFullConfigRequestsCount() {
        return fullConfigRequestsCount;
    }

    public void addEventListener(ConnectivityEventListener listener) {
        eventListeners.add(listener);
    }

    public void startChannel() {
        skewHandler.attach(this);
        // Fixed rate of 300000 ms (five minutes) with the same initial delay, so the first skew
        // check runs five minutes after start.
        AgentConfiguration.getScheduler().scheduleAtFixedRate(skewHandler, 300000L, 300000L, AgentTimeUnit.MILLISECONDS);
        logger.debug(stringTable[62]);
        // Registration is launched on its own thread only in IP/port mode or when alwaysRegister
        // is set. Otherwise this method starts only the skew handler.
        if (configContext.isIpPortMode() || alwaysRegister) {
            logger.info(stringTable[61]);
            ThreadLauncher.launch(new RegistrationTask(this));
        }
    }

    /**
     * Sends a node request carrying the machine and node ids stored by the last registration and
     * logs the result summary. On an error or timeout it logs an error and, when flagB is zero,
     * returns without the info log.
     */
    private void registerWithController() {
        MetricBatch result = ControllerClientFactory.getInstance().createNodeRequest(controllerHost, controllerPort, machineId, nodeIdString, new LoggerAdapter(logger)).execute();
        if (result.hasError() || result.isTimedOut()) {
            logger.error(stringTable[42] + result.getSummary());
            if (AgentFlags.flagB == 0) {
                return;
            }
        }
        logger.info(stringTable[41] + result.getSummary());
    }

    /**
     * Asks the controller for the configuration: each listener puts on the request the timestamps of what it has, and
     * the answer goes to every listener.
     */
    void requestConfiguration() {
        RestRequest request = ControllerClientFactory.getRequestFactory().createQueuedRequest(controllerHost, controllerPort, "", logAdapter);
        // Only listeners that are ConfigDataChangeListener take part. Each one adds to the request
        // before it is sent, in the map's iteration order.
        for (ConfigPropertyListener listener : listeners.values()) {
            if (listener instanceof ConfigDataChangeListener) {
                ((ConfigDataChangeListener) listener).beforeRequest(request);
            }
        }
        MetricBatch result = request.execute();
        // A failed or timed-out request is only logged at warn level. Listeners see nothing, and
        // the full-config counter does not change.
        if (result.hasError() || result.isTimedOut()) {
            logger.warn("Configuration request failed: " + result.getSummary());
            return;
        }
        try {
            // The raw result is rebuilt into a RestRequest answer. If a ControllerException is
            // thrown while reading it, the error is logged and the answer is dropped.
            applyConfiguration(ControllerClientFactory.getRequestFactory().createQueuedRequestFromNode(result, logAdapter));
        } catch (ControllerException e) {
            logger.error("Configuration answer not read: " + e);
        }
    }

    /**
     * Hands the controller's answer to a configuration request to every listener.
     */
    public void applyConfiguration(RestRequest answer) {
        // Counts every answer, even one that no listener accepts.
        incrementFullConfigRequests();
        for (Map.Entry<String, ConfigPropertyListener> entry : listeners.entrySet()) {
            if (entry.getValue() instanceof ConfigDataChangeListener) {
                // Each listener is isolated: a RuntimeException from one is logged with its
                // property name and the loop moves on, so the remaining listeners still get the
                // answer.
                try {
                    ((ConfigDataChangeListener) entry.getValue()).onAnswer(answer);
                } catch (RuntimeException e) {
                    logger.error("Configuration listener " + entry.getKey() + " failed", e);
                }
            }
        }
    }

    public void resetConfigContext() {
        configContext.reset();
    }

    public void onEvent(MBeanManager event) {
        // The manager is stored in the context first, so the current state's apply sees it when it
        // runs with that context.
        configContext.setMBeanManager(event);
        configContext.getCurrentState().apply(configContext);
    }

    private static void sendConfigDebugEvent(String eventName) {
        // The payload is built only when config-channel debug listeners exist, so the usual path
        // costs one flag read.
        if (AgentDebugEventSender.hasConfigChannelListeners) {
            ConfigurationNotificationPayload payload = new ConfigurationNotificationPayload(eventName);
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugConfigEvent(stringTable[40], payload));
        }
    }

    private static void sendAgentDebugEvent(String category, String message) {
        // The event is built only when agent debug listeners exist.
        if (AgentDebugEventSender.hasAgentListeners) {
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugAgentEvent(category, message));
        }
    }

    /**
     * Returns true only when the controller answers with a registered response and its ids are
     * stored. It returns false when a pending name resolution has not completed, on a failed send
     * when flagB is zero, on a null or unregistered response, or when an exception is caught
     * before success is set.
     */
    boolean performRegistration(ConfigurationContext agentConfiguration) {
        NodeNameSink interimNodeNameSink;
        String finalNodeName;
        // Read once at entry, so every flagB branch in this attempt uses the same value.
        int flagB = AgentFlags.flagB;
        boolean success = false;
        RegistrationMessage controllerClient = ControllerClientFactory.getInstance().createRegistrationMessage(controllerHost, controllerPort, "", logAdapter);
        try {
            ReregisterNodeTicket reregisterNodeTicket = agentConfiguration.getReregisterNodeTicket();
            NodeNameSink nodeNameSink = null;
            String reregisteredNodeName = null;
            // A reregister ticket supplies new application, tier and node names. They are used
            // when the ticket moves the node, or when the current resolver is not resolved for the
            // app agent but the ticket's names are. For example, a ticket with isMoveNode false
            // while both are resolved keeps the current names, and the ticket is not attached to
            // the message.
            if (reregisterNodeTicket != null) {
                NodeNameSink providedResolver = new NodeNameSink(reregisterNodeTicket.getNewApplicationName(), reregisterNodeTicket.getNewComponentName(), reregisterNodeTicket.getNewNodeName(), false);
                if (reregisterNodeTicket.isMoveNode() || !resolver.isResolvedFor(AgentType.APP_AGENT) && providedResolver.isResolvedFor(AgentType.APP_AGENT)) {
                    nodeNameSink = providedResolver;
                    reregisteredNodeName = reregisterNodeTicket.getNodeUniqueLocalId();
                    controllerClient.setReregisterNodeTicket(reregisterNodeTicket);
                }
            }
            if (nodeNameSink != null) {
                interimNodeNameSink = nodeNameSink;
            } else {
                interimNodeNameSink = resolver;
            }
            ResolverCallback resolverCallback = interimNodeNameSink.getResolverCallback();
            // A pending callback blocks registration. If it has completed, the new node name goes
            // to the running agent and the callback is cleared so this check passes next time; if
            // not, the attempt returns false.
            if (resolverCallback != null && resolverCallback.isPending()) {
                if (resolverCallback.isComplete()) {
                    JavaAgent.getRunningInstance().updateNodeName(interimNodeNameSink.getNodeName());
                    interimNodeNameSink.setResolverCallback((ResolverCallback) null);
                } else {
                    return false;
                }
            }
            String applicationName = interimNodeNameSink.getApplicationName();
            String tierName = interimNodeNameSink.getComponentName();
            String uniqueComponentNodeName = interimNodeNameSink.getNodeName();
            String uniqueHostName = getUniqueHostInformation();
            // The local id is chosen in order: the ticket's unique local id, then the resolver's
            // node name, then the configured nodeName. For example, with no ticket and a null
            // resolver node name, nodeName is used, but when flagB is nonzero that last branch
            // uses null instead.
            if (reregisteredNodeName != null) {
                finalNodeName = reregisteredNodeName;
            } else if (uniqueComponentNodeName != null) {
                finalNodeName = uniqueComponentNodeName;
            } else {
                finalNodeName = nodeName;
                if (flagB != 0) {
                    finalNodeName = uniqueComponentNodeName;
                }
            }
            if (configContext.isIpPortMode()) {
                // In IP/port mode, the tier name comes from a system property. When that property
                // is empty, it falls back to the parent channel's component name.
                String ipPortComponentName = SystemProperties.getProperty(stringTable[36]);
                if (StringUtils.isEmpty(ipPortComponentName)) {
                    ipPortComponentName = configContext.getParentChannel().getComponentName();
                }
                logger.info(stringTable[15] + ipPortComponentName + "");
                controllerClient.setIpPortComponentName(ipPortComponentName);
            }
            controllerClient.setHostAndLocalId(uniqueHostName, finalNodeName);
            controllerClient.setDefaultNodeName(nodeName);
            controllerClient.setNodeAttributes(interimNodeNameSink.getNodeAttributes());
            if (interimNodeNameSink.isNodeNameFixed()) {
                controllerClient.setNodeNameFixed(true);
            }
            // Optional names are set only when non-null, so the message leaves out any the
            // resolver has not filled in.
            if (applicationName != null) {
                controllerClient.setApplicationName(applicationName);
            }
            if (tierName != null) {
                controllerClient.setTierName(tierName);
            }
            if (uniqueComponentNodeName != null) {
                controllerClient.setNodeName(uniqueComponentNodeName);
            }
            if (uniqueNodeName != null) {
                controllerClient.setUniqueNodeName(uniqueNodeName);
            }
            // Only a full registration carries the scrubbed arguments, system properties,
            // environment and meta info. The meta info string is built in order from a system
            // property, the host description, the joined node properties and the diagnostic tag,
            // then parsed into name/value pairs. It is attached only if parsing yields at least
            // one pair.
            if (agentConfiguration.isFullRegistration()) {
                controllerClient.markFullRegistration();
                addScrubbedProperties(controllerClient);
                String baseDiagnosticData = appendHostTag(SystemProperties.getProperty(stringTable[29]));
                if (nodeProperties != null && nodeProperties.length > 0) {
                    baseDiagnosticData = appendWithSeparator(baseDiagnosticData, stringTable[8] + StringUtils.join(nodeProperties));
                }
                String diagnosticData = appendDiagnosticTag(baseDiagnosticData);
                NameValuePair[] pairs = NameValuePairParser.parse(diagnosticData);
                if (pairs != null && pairs.length > 0) {
                    logger.info(stringTable[11] + CollectionUtils.format(pairs));
                    controllerClient.setMetaInfo(pairs);
                }
            }
            logger.info(stringTable[4] + applicationName + stringTable[12] + tierName + stringTable[9] + uniqueComponentNodeName + stringTable[13] + uniqueHostName + stringTable[38] + finalNodeName + stringTable[7] + uniqueNodeName + "");
            if (AgentDebugEventSender.hasConfigChannelListeners) {
                // Publishes the outgoing message only when config-channel debug listeners exist.
                RegistrationDebugPublisher.publish(controllerClient, stringTable[34]);
            }
            MetricBatch result = controllerClient.send();
            // A failed or timed-out send is logged. When flagB is zero, the attempt ends with
            // false before the response is parsed.
            if (result == null || result.hasError() || result.isTimedOut()) {
                logger.warn(stringTable[26] + controllerHost + stringTable[0] + stringTable[32] + controllerPort + stringTable[28] + result.getStatusCode() + "");
                logger.error(stringTable[16] + (result.getThrowable() == null ? stringTable[31] : result.getThrowable().getMessage()), result.getThrowable());
                if (flagB == 0) {
                    return false;
                }
            }
            try {
                // A RestException while parsing is logged by the inner handler, and the method
                // returns success, which is still false at that point.
                RegistrationMessage response = ControllerClientFactory.getInstance().parseRegistrationResponse(result, logAdapter);
                if (AgentDebugEventSender.hasConfigChannelListeners) {
                    RegistrationDebugPublisher.publish(response, stringTable[10]);
                }
                if (response != null) {
                    // Any non-null response resets the failure count and clears the context's
                    // registration-required flag, even one that reports the node as not
                    // registered.
                    failureCount = 0;
                    if (response.hasChangedValues()) {
                        ValueChangeLogger.logChanges(stringTable[19], controllerClient, response);
                    }
                    agentConfiguration.setRegistrationRequired(false);
                    // The labeled block only chooses which log lines to write. With flagB zero, a
                    // node resolved for the app agent logs its names and then either the
                    // registered message or a warning, while an unresolved node logs a different
                    // info line. With flagB nonzero, the later lines also run.
                    appCheck: {
                        if (interimNodeNameSink.isResolvedFor(AgentType.APP_AGENT)) {
                            logger.info(stringTable[24] + applicationName + stringTable[23] + tierName + stringTable[33] + uniqueComponentNodeName + "");
                            if (response.isRegistered()) {
                                logger.info(stringTable[3]);
                                if (flagB == 0) {
                                    break appCheck;
                                }
                            }
                            logger.warn(stringTable[5]);
                            if (flagB == 0) {
                                break appCheck;
                            }
                        }
                        logger.info(stringTable[20] + applicationName + stringTable[23] + tierName + stringTable[33] + uniqueComponentNodeName + "");
                    }
                    // Ids are stored only when the response says registered. nodeIdHolder and
                    // nodeIdString are written before the component id is parsed, so a non-numeric
                    // component id leaves the node id updated. The resulting NumberFormatException
                    // reaches the outer handler, which returns false.
                    if (response.isRegistered()) {
                        nodeIdHolder.set(response.getNodeId());
                        nodeIdString = String.valueOf(response.getNodeId());
                        componentIdString = response.getComponentId();
                        componentIdHolder.set(Long.parseLong(componentIdString));
                        machineId = response.getMachineId();
                        applicationId = response.getApplicationId();
                        serverId = response.getServerId();
                        accountKeyJava = response.getAccountKeyJava();
                        accountGuid = response.getAccountGuid();
                        // The class-level override, when present, takes the place of the GUID the
                        // controller sent.
                        controllerGuid = controllerGuidOverride == null ? response.getControllerGuid() : controllerGuidOverride;
                        supportCrossAppCorrelation = response.isSupportCrossAppCorrelation();
                        if (!StringUtils.isEmpty(serverId)) {
                            logger.info(stringTable[2] + serverId + "");
                        }
                        vendorId = response.getVendorId();
                        if (!StringUtils.isEmpty(vendorId)) {
                            logger.info(stringTable[18] + vendorId + "");
                        }
                        logger.info(stringTable[22] + nodeIdString + stringTable[25] + componentIdString + stringTable[37] + applicationId + "");
                        // The ids also go to standard output, in addition to the log.
                        System.out.println(stringTable[27] + nodeIdString + stringTable[25] + componentIdString + stringTable[37] + applicationId + "");
                        // Null GUIDs are replaced with a fixed string-table entry before
                        // formatting, so the message always has both values filled in.
                        logger.info(String.format(stringTable[14], controllerGuid != null ? controllerGuid : stringTable[30], accountGuid != null ? accountGuid : stringTable[30]));
                        // When registration ran without a node name, one is filled in afterwards.
                        // In IP/port mode it comes from the response's machine IP/port config,
                        // with a warning if that config is absent; otherwise it is the host name.
                        // It is written into this channel's own resolver even when a ticket's
                        // names were used for the request.
                        if (uniqueComponentNodeName == null) {
                            String resolvedNodeName = null;
                            if (configContext.isIpPortMode()) {
                                MachinesIPPortConfig ipConfig = response.getMachinesIPPortConfig();
                                if (ipConfig != null) {
                                    resolvedNodeName = ipConfig.getNodeName();
                                    logger.info(stringTable[21] + resolvedNodeName);
                                } else {
                                    logger.warn(stringTable[6]);
                                }
                            } else {
                                resolvedNodeName = SystemProperties.getHostName();
                            }
                            if (resolvedNodeName != null) {
                                resolver.setNodeName(resolvedNodeName);
                                AccountKeyManager.onNodeNameResolved(resolvedNodeName);
                            }
                        }
                        success = true;
                    }
                    // Listeners are told on every non-null response, registered or not. With flagB
                    // zero, the method returns here.
                    notifyRegistrationComplete();
                    if (flagB == 0) {
                        return success;
                    }
                }
                // Reached for a null response when flagB is zero. The warning fires while the
                // count before increment is 0 through 4, which means the first five consecutive
                // nulls.
                int previousFailures = failureCount;
                failureCount = previousFailures + 1;
                if (previousFailures < maxWarnings) {
                    logger.warn(stringTable[1]);
                }
            } catch (RestException ex) {
                logger.error(stringTable[35] + ex);
            }
            return success;
        } catch (Exception ex2) {
            // Any other exception, such as a NumberFormatException from the component id, is
            // logged here. The method then returns success as it stood when the exception was
            // thrown.
            logger.error(stringTable[17], ex2);
            return success;
        }
    }

    private void notifyConnectivityEvent(ConnectivityEvent event) {
        int flagB = AgentFlags.flagB;
        // Calls each connectivity listener with the event. When flagB is nonzero, it stops after
        // the first.
        for (ConnectivityEventListener eventListener : eventListeners) {
            eventListener.onConnectivityEvent(event);
            if (flagB != 0) {
                return;
            }
        }
    }

    /**
     * Builds one scrubber from the configured scrubber set and runs it over the input arguments,
     * the system properties and the environment before each is attached. The environment is first
     * copied into a new HashMap, so scrubbing edits the copy rather than the map SystemInfo
     * returned.
     */
    private void addScrubbedProperties(RegistrationMessage controllerClient) {
        Set scrubbers = AgentConfig.getInstance().getScrubbers();
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber(scrubbers, logAdapter);
        String[] envNames = SystemInfo.getInputArguments();
        scrubber.scrubArguments(envNames, SensitiveDataConfig.Type.SYSTEM_PROPERTIES, stringTable[51]);
        controllerClient.setInputArguments(envNames);
        Map systemProperties = SystemInfo.getSystemProperties();
        scrubber.scrubMap(systemProperties, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
        controllerClient.setSystemProperties(NameValuePair.convertMap(systemProperties));
        Map env = new HashMap<>();
        env.putAll(SystemInfo.getEnvironment());
        scrubber.scrubMap(env, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        controllerClient.setEnvironmentVariables(NameValuePair.convertMap(env));
    }

    private static String appendWithSeparator(String text, String suffix) {
        // Returns suffix alone when text is empty; otherwise it concatenates the two. For example,
        // appending a host entry to an empty diagnostic string yields just that entry.
        if (StringUtils.isEmpty(text)) {
            return suffix;
        }
        return text + "" + suffix;
    }

    private String appendDiagnosticTag(String diagnosticData) {
        // The tag is added when tagging is enabled or host info is hidden. The string comes back
        // unchanged only when both are off.
        if (!AgentKernel.getInstance().isTaggingEnabled() && !AgentKernel.getInstance().isHostInfoHidden()) {
            return diagnosticData;
        }
        return appendWithSeparator(diagnosticData, stringTable[60]);
    }

    private String appendHostTag(String diagnosticData) {
        // The host entry is skipped when host info is hidden or the host description is empty.
        // When host info is hidden, appendDiagnosticTag adds the tag instead.
        if (AgentKernel.getInstance().isHostInfoHidden()) {
            return diagnosticData;
        }
        String hostName = SystemProperties.getHostDescription(logAdapter);
        if (StringUtils.isEmpty(hostName)) {
            return diagnosticData;
        }
        return appendWithSeparator(diagnosticData, stringTable[50] + hostName);
    }

    public String getUniqueHostInformation() {
        return uniqueHostInformation;
    }

    public boolean isSelfService() {
        return resolver.isSelfService();
    }

    @Override
    public void onPropertyChanged(String name, String value) {
        // Handles only the two keys registered in the constructor. The disabled value is parsed
        // with Boolean.parseBoolean, so anything other than a case-insensitive true means false.
        // The combined state is recomputed only when the parsed value differs from
        // disabledFromConfig, and with flagB zero the method returns after this key.
        if (name.equals(disabledKey)) {
            boolean newDisabled = Boolean.parseBoolean(value);
            if (newDisabled != disabledFromConfig) {
                logger.info(stringTable[57] + newDisabled);
                disabledFromConfig = newDisabled;
                updateAgentDisabled(stringTable[58]);
            }
            if (AgentFlags.flagB == 0) {
                return;
            }
        }
        if (name.equals(retryCountKey)) {
            // Integer.parseInt throws NumberFormatException to the caller on a non-numeric value,
            // leaving retryLimit unchanged.
            retryLimit = Integer.parseInt(value);
            logger.info(stringTable[56] + retryLimit);
        }
    }

    public void setControllerDisabled(boolean controllerDisabled) {
        // Records the controller's verdict and recomputes the combined state. updateAgentDisabled
        // acts only if that combined value actually changes.
        disabledByController = controllerDisabled;
        updateAgentDisabled(stringTable[59]);
    }

    private void updateAgentDisabled(String source) {
        // Disabled if any of the three sources says so. For example, if config says disabled while
        // the controller says enabled, the result is true; when config later flips to false, the
        // result becomes false and the agent is enabled again.
        boolean disabled = stopReporting || disabledFromConfig || disabledByController;
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[49] + stopReporting + stringTable[48] + disabledFromConfig + stringTable[45] + source);
        }
        // Nothing happens unless the combined state changed. On a change, the interceptor boot is
        // updated, an AGENT_STATUS event is published when the event service exists, and then the
        // agent is disabled or, with flagB zero only on enable, re-enabled with the context's
        // current state.
        if (agentDisabled != disabled) {
            agentDisabled = disabled;
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);
            String status = agentDisabled ? stringTable[47] : stringTable[46];
            AgentEventData event = new AgentEventData(com.fenvetra.ee.util.Clock.now(), NotificationSeverity.INFO, EventType.AGENT_STATUS, AgentIdentity.getIdentity(), stringTable[43] + status);
            CommonServices commonServices = TransactionMonitorService4.getInstance().getEventService();
            if (commonServices != null) {
                commonServices.publishEvent(event);
            }
            logger.info(stringTable[44] + agentDisabled);
            if (agentDisabled) {
                AgentBootstrap.getAgent().disable();
                if (AgentFlags.flagB == 0) {
                    return;
                }
            }
            AgentBootstrap.getAgent().enable(configContext.getCurrentState(), logger);
        }
    }

    public void registerRegistrationCompleteListener(RegistrationCompleteListener listener) {
        synchronized (registrationListeners) {
            registrationListeners.add(listener);
        }
    }

    public void deregisterRegistrationCompleteListener(RegistrationCompleteListener listener) {
        synchronized (registrationListeners) {
            registrationListeners.remove(listener);
        }
    }

    private void notifyRegistrationComplete() {
        int flagB = AgentFlags.flagB;
        // Listeners are called while the set's lock is held, so a register or deregister call from
        // another thread waits until the loop ends. With flagB nonzero, only the first listener is
        // called.
        synchronized (registrationListeners) {
            for (RegistrationCompleteListener listener : registrationListeners) {
                listener.onRegistrationComplete(this);
                if (flagB != 0) {
                    break;
                }
            }
        }
    }

    @Override
    public void receivedContinuingTranFromSameComponent(String tierName) {
        boolean currentToggle = continuingTranFilter.get();
        // The first call whose compareAndSet moves the filter from false to true renames the tier
        // to a name built from the node name. It then marks the context for reregistration, logs,
        // and sends a diagnostics event with the old and new names; later calls find the flag set
        // and do nothing.
        if (!currentToggle) {
            String description = describeNodeName(resolver);
            if (description != null && continuingTranFilter.compareAndSet(currentToggle, true)) {
                // The old name is read before the rename so the diagnostics event can report both
                // names.
                String oldTierName = resolver.getComponentName();
                resolver.setComponentName(description);
                configContext.setReregistrationNeeded(true);
                logger.info(String.format(stringTable[39], description));
                sendInternalDiagnostics(oldTierName, description, resolver.getNodeName());
            }
        }
    }

    private void sendInternalDiagnostics(String oldComponentName, String newComponentName, String tierNodeName) {
        // Packs the node name and the old and new tier names under string-table keys, and sends
        // them through the configuration context as an internal-diagnostics event.
        Map params = new HashMap<>();
        params.put(stringTable[52], tierNodeName);
        params.put(stringTable[55], oldComponentName);
        params.put(stringTable[54], newComponentName);
        AgentEventData event = new AgentEventData(com.fenvetra.ee.util.Clock.now(), NotificationSeverity.INFO, EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS, params, stringTable[53]);
        configContext.sendEvent(event);
    }

    private String describeNodeName(NodeNameSink form) {
        // The new tier name is a fixed string-table prefix followed by the node name. A null node
        // name is appended by StringBuilder as the text null.
        StringBuilder buffer = new StringBuilder();
        buffer.append(stringTable[63]).append(form.getNodeName());
        return buffer.toString();
    }

    public boolean isComponentNameGenerated() {
        // Returns false when there is no resolver.
        if (resolver != null) {
            return resolver.isComponentNameGenerated();
        }
        return false;
    }

    @Override
    public boolean isSupportCrossAppCorrelation() {
        return supportCrossAppCorrelation;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] toCharArray(String value) {
        char[] chars = value.toCharArray();
        // Only one-character inputs are changed here; longer arrays reach decode as they are.
        if (chars.length == 1) {
            chars[0] ^= 0x7e;
        }
        return chars;
    }

    // XORs each character with a five-value repeating key and interns the result.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int key;
            // The index modulo 5 picks the key position, so the sixth character reuses the first
            // key.
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes each result the canonical instance of that string, so equal keys are the
        // same object wherever they are used.
        return new String(chars).intern();
    }

    static {
        // Fills the two config keys and the 64-entry table before the logger is created. The
        // logger is wrapped in logAdapter, which the request, parse and scrubber calls in this
        // class receive.
        String[] stringTable2 = new String[64];
        disabledKey = decode(toCharArray(""));
        retryCountKey = decode(toCharArray(""));
        stringTable2[0] = decode(toCharArray(""));
        stringTable2[1] = decode(toCharArray(""));
        stringTable2[2] = decode(toCharArray(""));
        stringTable2[3] = decode(toCharArray(""));
        stringTable2[4] = decode(toCharArray(""));
        stringTable2[5] = decode(toCharArray(""));
        stringTable2[6] = decode(toCharArray(""));
        stringTable2[7] = decode(toCharArray(""));
        stringTable2[8] = decode(toCharArray(""));
        stringTable2[9] = decode(toCharArray(""));
        stringTable2[10] = decode(toCharArray(""));
        stringTable2[11] = decode(toCharArray(""));
        stringTable2[12] = decode(toCharArray(""));
        stringTable2[13] = decode(toCharArray(""));
        stringTable2[14] = decode(toCharArray(""));
        stringTable2[15] = decode(toCharArray(""));
        stringTable2[16] = decode(toCharArray(""));
        stringTable2[17] = decode(toCharArray(""));
        stringTable2[18] = decode(toCharArray(""));
        stringTable2[19] = decode(toCharArray(""));
        stringTable2[20] = decode(toCharArray(""));
        stringTable2[21] = decode(toCharArray(""));
        stringTable2[22] = decode(toCharArray(""));
        stringTable2[23] = decode(toCharArray(""));
        stringTable2[24] = decode(toCharArray(""));
        stringTable2[25] = decode(toCharArray(""));
        stringTable2[26] = decode(toCharArray(""));
        stringTable2[27] = decode(toCharArray(""));
        stringTable2[28] = decode(toCharArray(""));
        stringTable2[29] = decode(toCharArray(""));
        stringTable2[30] = decode(toCharArray(""));
        stringTable2[31] = decode(toCharArray(""));
        stringTable2[32] = decode(toCharArray(""));
        stringTable2[33] = decode(toCharArray(""));
        stringTable2[34] = decode(toCharArray(""));
        stringTable2[35] = decode(toCharArray(""));
        stringTable2[36] = decode(toCharArray(""));
        stringTable2[37] = decode(toCharArray(""));
        stringTable2[38] = decode(toCharArray(""));
        stringTable2[39] = decode(toCharArray(""));
        stringTable2[40] = decode(toCharArray(""));
        stringTable2[41] = decode(toCharArray(""));
        stringTable2[42] = decode(toCharArray(""));
        stringTable2[43] = decode(toCharArray(""));
        stringTable2[44] = decode(toCharArray(""));
        stringTable2[45] = decode(toCharArray(""));
        stringTable2[46] = decode(toCharArray(""));
        stringTable2[47] = decode(toCharArray(""));
        stringTable2[48] = decode(toCharArray(""));
        stringTable2[49] = decode(toCharArray(""));
        stringTable2[50] = decode(toCharArray(""));
        stringTable2[51] = decode(toCharArray(""));
        stringTable2[52] = decode(toCharArray(""));
        stringTable2[53] = decode(toCharArray(""));
        stringTable2[54] = decode(toCharArray(""));
        stringTable2[55] = decode(toCharArray(""));
        stringTable2[56] = decode(toCharArray(""));
        stringTable2[57] = decode(toCharArray(""));
        stringTable2[58] = decode(toCharArray(""));
        stringTable2[59] = decode(toCharArray(""));
        stringTable2[60] = decode(toCharArray(""));
        stringTable2[61] = decode(toCharArray(""));
        stringTable2[62] = decode(toCharArray(""));
        stringTable2[63] = decode(toCharArray(""));
        // The table is assigned to the static field only after all 64 slots are set.
        stringTable = stringTable2;
        logger = Logger.getLogger(decode(toCharArray("")));
        logAdapter = new LoggerAdapter(logger);
        accountProfile = null;
        // Read once at class load, so a change to the system property after that has no effect on
        // this class.
        controllerGuidOverride = SystemProperties.getProperty(decode(toCharArray("")));
    }
}
