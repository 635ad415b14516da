/*
 * Keeps the agent's snapshot tuning values in static fields, loads them from service
 * configuration, changes them while running when single properties are pushed, and hands
 * per-transaction snapshot work to a SnapshotService5 engine and exit-call types to a
 * CallRegistry. The calls must come in order: setServiceContext registers the property listener
 * and builds the hotspot manager, configure fills the fields and the config map, start builds the
 * queue bounds, engine and registry, and allServicesStarted starts the hotspot manager. Other
 * classes read the static values through getters, and observers added with addChangeObserver are
 * notified after configure and after each accepted property change. A Boolean from the dev-mode
 * observer lifts most limits, and a later false puts back the values held in an overrides object.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodCallKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.AgentRegistry;
import com.fenvetra.ee.agent.util.CallGraphFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.AsyncCallRegistry;
import com.fenvetra.ee.util.ConfigReader;
import com.fenvetra.ee.util.ConfigUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 快照服务实现
 */
public class SnapshotService4
        implements SnapshotService, ServicePropertyListener, Observer {

    /**
     * Assigned as the very last step of the first static block, so no code in that block may log.
     */
    private static final Logger log;

    /**
     * 配置键
     */
    private static final String maxCallStacksKey;
    /**
     * Every key constant is assigned once in the first static block; configure passes each one to
     * ConfigReader, and servicePropertyChanged compares incoming property names to them with
     * equals.
     */
    public static final String callStackBufferKey;
    public static final String exitCallBufferKey;
    private static final String pendingBufferKey;
    private static final String retainedBufferKey;
    private static final String maxSnapshotsKey;
    private static final String maxExitCallsKey;
    private static final String stackDepthKey;
    private static final String thresholdMsKey;
    public static final String minDurationKey;
    static final String maxCallsKey;
    static final String thresholdKey;
    private static final String spanLimitKey;
    public static final String spanBufferKey;
    private static final String spanMaxKey;
    private static final String spanWindowKey;
    private static final String spanTimeoutKey;
    private static final String maxSnapshotCountKey;
    private static final String maxSnapshotRetentionKey;
    private static final String maxDepthKey;
    private static final String minSamplesKey;
    private static final String samplingRateKey;
    private static final String enabledKey;
    private static final String detailEnabledKey;
    private static final String batchSizeKey;
    public static final String debugModeKey;
    public static final String queueLimitKey;
    public static final String flushIntervalKey;
    public static final String captureParamsKey;
    public static final String captureLimitKey;
    public static final String captureMaxLengthKey;
    public static final String cleanupIntervalKey;
    public static final String retryCountKey;
    public static final String verboseKey;
    public static final String historySizeKey;
    public static final String historyLimitKey;
    public static final String strictModeKey;
    public static final String hotspotSupportKey;
    public static final String traceEnabledKey;
    public static final String asyncEnabledKey;
    public static final String exitEnabledKey;
    public static final String exitLimitKey;
    public static final String errorCaptureKey;
    public static final String nestedCaptureKey;
    public static final String sqlCaptureKey;
    public static final String maxNestingKey;
    public static final String maxArgsKey;
    public static final String maxReturnKey;
    public static final String maxThrowableKey;
    public static final String propagationKey;
    public static final String hotspotActiveKey;
    public static final String detectorCountKey;
    public static final String pollIntervalKey;
    public static final String persistEnabledKey;
    public static final String hotspotCheckKey;
    public static final String logDetailKey;
    public static final String detailModeKey;
    private static final String captureFlagKey;
    public static final String detectorEnabledKey;
    public static final String exitCallTimeKey;
    public static final String exitCallWindowKey;
    public static final String asyncCallKey;
    public static final String asyncThresholdKey;
    public static final String asyncMaxKey;
    public static final String callStackEnabledKey;
    public static final String exitCallLimitKey;
    public static final String debugLogKey;
    /**
     * Thirty texts filled by index in the static block: index 15 is the service name, indices 7,
     * 10 and 17 serve as property names, and the rest are log message parts and format strings.
     */
    private static final String[] strings;

    static {
        // Java runs static initializers in textual order, so this block must stay above the field
        // initializers and the second static block, which read hotspotSupportKey,
        // detectorEnabledKey and the other keys; moved below them, those reads would see null.
        String[] texts = new String[30];
        // Each value is built by passing a literal through toScrambledChars and then decodeString,
        // so every key is an interned string.
        captureFlagKey = decodeString(toScrambledChars(""));
        enabledKey = decodeString(toScrambledChars(""));
        detectorCountKey = decodeString(toScrambledChars(""));
        pollIntervalKey = decodeString(toScrambledChars(""));
        flushIntervalKey = decodeString(toScrambledChars(""));
        exitEnabledKey = decodeString(toScrambledChars(""));
        debugModeKey = decodeString(toScrambledChars(""));
        historySizeKey = decodeString(toScrambledChars(""));
        captureParamsKey = decodeString(toScrambledChars(""));
        samplingRateKey = decodeString(toScrambledChars(""));
        retainedBufferKey = decodeString(toScrambledChars(""));
        traceEnabledKey = decodeString(toScrambledChars(""));
        maxThrowableKey = decodeString(toScrambledChars(""));
        exitCallWindowKey = decodeString(toScrambledChars(""));
        captureLimitKey = decodeString(toScrambledChars(""));
        callStackEnabledKey = decodeString(toScrambledChars(""));
        errorCaptureKey = decodeString(toScrambledChars(""));
        retryCountKey = decodeString(toScrambledChars(""));
        detectorEnabledKey = decodeString(toScrambledChars(""));
        callStackBufferKey = decodeString(toScrambledChars(""));
        hotspotCheckKey = decodeString(toScrambledChars(""));
        logDetailKey = decodeString(toScrambledChars(""));
        spanWindowKey = decodeString(toScrambledChars(""));
        maxArgsKey = decodeString(toScrambledChars(""));
        historyLimitKey = decodeString(toScrambledChars(""));
        maxCallsKey = decodeString(toScrambledChars(""));
        exitCallLimitKey = decodeString(toScrambledChars(""));
        propagationKey = decodeString(toScrambledChars(""));
        verboseKey = decodeString(toScrambledChars(""));
        captureMaxLengthKey = decodeString(toScrambledChars(""));
        maxSnapshotsKey = decodeString(toScrambledChars(""));
        persistEnabledKey = decodeString(toScrambledChars(""));
        maxExitCallsKey = decodeString(toScrambledChars(""));
        minDurationKey = decodeString(toScrambledChars(""));
        spanLimitKey = decodeString(toScrambledChars(""));
        asyncMaxKey = decodeString(toScrambledChars(""));
        maxSnapshotRetentionKey = decodeString(toScrambledChars(""));
        sqlCaptureKey = decodeString(toScrambledChars(""));
        hotspotSupportKey = decodeString(toScrambledChars(""));
        thresholdMsKey = decodeString(toScrambledChars(""));
        maxDepthKey = decodeString(toScrambledChars(""));
        strictModeKey = decodeString(toScrambledChars(""));
        maxNestingKey = decodeString(toScrambledChars(""));
        asyncCallKey = decodeString(toScrambledChars(""));
        batchSizeKey = decodeString(toScrambledChars(""));
        exitCallTimeKey = decodeString(toScrambledChars(""));
        debugLogKey = decodeString(toScrambledChars(""));
        cleanupIntervalKey = decodeString(toScrambledChars(""));
        detailEnabledKey = decodeString(toScrambledChars(""));
        maxSnapshotCountKey = decodeString(toScrambledChars(""));
        maxCallStacksKey = decodeString(toScrambledChars(""));
        hotspotActiveKey = decodeString(toScrambledChars(""));
        pendingBufferKey = decodeString(toScrambledChars(""));
        detailModeKey = decodeString(toScrambledChars(""));
        exitCallBufferKey = decodeString(toScrambledChars(""));
        asyncEnabledKey = decodeString(toScrambledChars(""));
        maxReturnKey = decodeString(toScrambledChars(""));
        asyncThresholdKey = decodeString(toScrambledChars(""));
        exitLimitKey = decodeString(toScrambledChars(""));
        thresholdKey = decodeString(toScrambledChars(""));
        minSamplesKey = decodeString(toScrambledChars(""));
        queueLimitKey = decodeString(toScrambledChars(""));
        stackDepthKey = decodeString(toScrambledChars(""));
        spanBufferKey = decodeString(toScrambledChars(""));
        spanTimeoutKey = decodeString(toScrambledChars(""));
        spanMaxKey = decodeString(toScrambledChars(""));
        nestedCaptureKey = decodeString(toScrambledChars(""));
        // The texts are written into a local array and published to the strings field only after
        // all thirty slots are filled.
        texts[0] = decodeString(toScrambledChars(""));
        texts[1] = decodeString(toScrambledChars(""));
        texts[2] = decodeString(toScrambledChars(""));
        texts[3] = decodeString(toScrambledChars(""));
        texts[4] = decodeString(toScrambledChars(""));
        texts[5] = decodeString(toScrambledChars(""));
        texts[6] = decodeString(toScrambledChars(""));
        texts[7] = decodeString(toScrambledChars(""));
        texts[8] = decodeString(toScrambledChars(""));
        texts[9] = decodeString(toScrambledChars(""));
        texts[10] = decodeString(toScrambledChars(""));
        texts[11] = decodeString(toScrambledChars(""));
        texts[12] = decodeString(toScrambledChars(""));
        texts[13] = decodeString(toScrambledChars(""));
        texts[14] = decodeString(toScrambledChars(""));
        texts[15] = decodeString(toScrambledChars(""));
        texts[16] = decodeString(toScrambledChars(""));
        texts[17] = decodeString(toScrambledChars(""));
        texts[18] = decodeString(toScrambledChars(""));
        texts[19] = decodeString(toScrambledChars(""));
        texts[20] = decodeString(toScrambledChars(""));
        texts[21] = decodeString(toScrambledChars(""));
        texts[22] = decodeString(toScrambledChars(""));
        texts[23] = decodeString(toScrambledChars(""));
        texts[24] = decodeString(toScrambledChars(""));
        texts[25] = decodeString(toScrambledChars(""));
        texts[26] = decodeString(toScrambledChars(""));
        texts[27] = decodeString(toScrambledChars(""));
        texts[28] = decodeString(toScrambledChars(""));
        texts[29] = decodeString(toScrambledChars(""));
        // Set before the second static block, which reads strings[7] when it fills excludedKeys.
        strings = texts;
        // The logger is created last, from a name built the same way as the keys.
        log = Logger.getLogger(decodeString(toScrambledChars("")));
    }

    /**
     * 缓冲区大小默认值
     */
    public volatile static int maxCallStacks = 20;
    /**
     * The counter fields are volatile references: configure and the listener change their bound in
     * place with setValue, while applyUnlimitedLimits puts new counters into callStackBuffer and
     * pendingBuffer, so code that kept the old object still sees the old bound.
     */
    public volatile static AtomicCounter callStackBuffer = new BoundedCounter(20);
    public volatile static AtomicCounter exitCallBuffer = new BoundedCounter(20);
    public volatile static AtomicCounter pendingBuffer = new BoundedCounter(5);
    public volatile static AtomicCounter retainedBuffer = new BoundedCounter(50);
    public volatile static int stackDepth = 5;
    public volatile static int maxExitCalls = 20;
    public volatile static int maxSnapshots = 100;
    public static int minDuration = 50;
    public volatile static int maxCalls = 500;
    public volatile static int threshold = 100;
    public volatile static int thresholdMs = 100;
    public volatile static int maxSnapshotCount = 1000;
    public volatile static int maxSnapshotRetention = 1000;
    public volatile static int maxDepth = 2;
    public volatile static int minSamples = 1;
    public volatile static int samplingRate = 20;
    public volatile static boolean enabled = false;
    public volatile static boolean detailEnabled = true;
    public volatile static int batchSize = 10000;
    public volatile static boolean debugMode = false;
    public volatile static int queueLimit = 0;
    public volatile static int flushInterval = 10;
    public volatile static boolean captureParams = false;
    public volatile static int captureLimit = 200;
    public volatile static int captureMaxLength = 5000;
    public volatile static int cleanupInterval = 1800000;
    public volatile static int retryCount = 2;
    public volatile static boolean verbose = false;
    public static int historySize = 50;
    public static int historyLimit = 999;
    public static boolean strictMode = false;
    /**
     * Read from ConfigUtil when the class loads, before configure runs; configure then uses this
     * value as the fallback for its own read of the same key.
     */
    public volatile static boolean hotspotSupport = ConfigUtil.getBooleanProperty(hotspotSupportKey, false);
    /**
     * Final, so it is never replaced; configure and the listener only change its bound with
     * setValue, and dev mode leaves it as is.
     */
    public static final AtomicCounter spanBuffer = new BoundedCounter(0);
    public volatile static int spanLimit = 200;
    public volatile static int spanMax = 100;
    public volatile static int spanWindow = 100;
    public volatile static int spanTimeout = 6000;
    public volatile static boolean traceEnabled = false;
    public volatile static boolean asyncEnabled = false;
    public volatile static boolean exitEnabled = false;
    /**
     * Integer.MAX_VALUE puts no cap in place until configure or the listener supplies a number.
     */
    public volatile static int exitLimit = Integer.MAX_VALUE;
    public volatile static boolean errorCapture = false;
    public volatile static boolean nestedCapture = false;
    public volatile static boolean sqlCapture = false;
    public volatile static int maxNesting = 0;
    public volatile static int maxArgs = 5;
    public volatile static int maxReturn = 5;
    public volatile static int maxThrowable = 5;
    public volatile static boolean propagation = true;
    /**
     * Observers added with addChangeObserver are told through this object after configure and
     * after each property change that is not rejected.
     */
    private final static Observable changeNotifier = new InterceptionRule();
    /**
     * Has no initializer, so it starts as false until configure reads hotspotActiveKey.
     */
    private static volatile boolean hotspotActive;
    /**
     * Like hotspotSupport, this default is read when the class loads, and it is true when
     * ConfigUtil finds nothing.
     */
    private static volatile boolean detectorEnabled = ConfigUtil.getBooleanProperty(detectorEnabledKey, true);
    private static volatile int detectorCount = 500;
    private static volatile int pollInterval = 100;
    private static volatile boolean persistEnabled = true;
    private static volatile boolean hotspotCheck = true;
    private static volatile boolean logDetail = false;
    private static volatile boolean detailMode = false;
    /**
     * configure fills it from the property named by strings[7], with pollInterval as the fallback;
     * isExpired compares against it and getTimeout widens it to long.
     */
    public volatile static int timeout = 500;

    /**
     * The key set handed to the config manager together with this listener in setServiceContext;
     * the initial capacity of 16 only sizes the table, which grows to hold every key added below.
     */
    private final static Set<String> excludedKeys = new HashSet<>(16);

    static {
        // This block must follow the first one, because every key and strings[7] must already be
        // assigned when they are added here.
        excludedKeys.add(maxCallStacksKey);
        excludedKeys.add(callStackBufferKey);
        excludedKeys.add(exitCallBufferKey);
        excludedKeys.add(pendingBufferKey);
        excludedKeys.add(retainedBufferKey);
        excludedKeys.add(stackDepthKey);
        excludedKeys.add(maxExitCallsKey);
        excludedKeys.add(maxSnapshotsKey);
        excludedKeys.add(minDurationKey);
        excludedKeys.add(maxCallsKey);
        excludedKeys.add(thresholdKey);
        excludedKeys.add(thresholdMsKey);
        excludedKeys.add(exitCallTimeKey);
        excludedKeys.add(maxSnapshotCountKey);
        excludedKeys.add(maxDepthKey);
        excludedKeys.add(minSamplesKey);
        excludedKeys.add(samplingRateKey);
        excludedKeys.add(enabledKey);
        excludedKeys.add(exitCallWindowKey);
        excludedKeys.add(asyncCallKey);
        excludedKeys.add(debugModeKey);
        excludedKeys.add(queueLimitKey);
        excludedKeys.add(flushIntervalKey);
        excludedKeys.add(captureParamsKey);
        excludedKeys.add(captureLimitKey);
        excludedKeys.add(captureMaxLengthKey);
        excludedKeys.add(cleanupIntervalKey);
        excludedKeys.add(retryCountKey);
        excludedKeys.add(verboseKey);
        excludedKeys.add(historySizeKey);
        excludedKeys.add(historyLimitKey);
        excludedKeys.add(strictModeKey);
        excludedKeys.add(hotspotSupportKey);
        excludedKeys.add(debugLogKey);
        excludedKeys.add(detailEnabledKey);
        excludedKeys.add(spanBufferKey);
        excludedKeys.add(spanMaxKey);
        excludedKeys.add(spanLimitKey);
        excludedKeys.add(spanWindowKey);
        excludedKeys.add(spanTimeoutKey);
        excludedKeys.add(asyncThresholdKey);
        excludedKeys.add(captureFlagKey);
        excludedKeys.add(traceEnabledKey);
        excludedKeys.add(asyncEnabledKey);
        excludedKeys.add(exitEnabledKey);
        excludedKeys.add(exitLimitKey);
        excludedKeys.add(errorCaptureKey);
        excludedKeys.add(nestedCaptureKey);
        excludedKeys.add(sqlCaptureKey);
        excludedKeys.add(propagationKey);
        excludedKeys.add(maxNestingKey);
        excludedKeys.add(maxArgsKey);
        excludedKeys.add(maxReturnKey);
        excludedKeys.add(maxThrowableKey);
        excludedKeys.add(exitCallLimitKey);
        excludedKeys.add(hotspotActiveKey);
        excludedKeys.add(pollIntervalKey);
        excludedKeys.add(persistEnabledKey);
        excludedKeys.add(detectorEnabledKey);
        excludedKeys.add(detectorCountKey);
        excludedKeys.add(hotspotCheckKey);
        excludedKeys.add(detailModeKey);
        excludedKeys.add(strings[7]);
    }

    /**
     * Set once by setServiceContext; start relies on it for the kernel, common services and
     * descriptor, and casts it to AgentKernel2.
     */
    private ServiceContext2 serviceContext;
    /**
     * Static but assigned only in start, so the static lookup and all registration methods need
     * start to have run.
     */
    private static CallRegistry exitCallRegistry;
    /**
     * Assigned only in start and never set back to null; every method that forwards to the engine
     * needs start to have run, and isRunning reports whether it has.
     */
    private SnapshotService5 snapshotEngine;
    /**
     * Filled by configure and read by start for captureFlagKey and for the engine, so configure
     * must run before start.
     */
    private Map<String, String> configMap;
    /**
     * Built in setServiceContext and fed config data in configure, which is why setServiceContext
     * has to come first.
     */
    private HotspotSnapshotService hotspotManager;
    /**
     * Static and created only in allServicesStarted when logDetail is false; otherwise it stays
     * null and getDetailProvider returns null.
     */
    private static DetailProvider detailProvider;

    public String getName() {
        // The same text is the service name used when the property listener is registered.
        return strings[15];
    }

    @Override
    public void setServiceContext(ServiceContext2 serviceContext) {
        this.serviceContext = serviceContext;

        IKernel kernel = serviceContext.getKernel();
        // Registers this object under the service name with the key set; pushed property changes
        // arrive at servicePropertyChanged.
        kernel.getConfigManager().registerConfigPropertyChangeListener(strings[15], excludedKeys, this);

        // Looked up by class and cast; the same context object also supplies the BCI engine config
        // later in start.
        InstrumentationContext instrumentationContext = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        hotspotManager = new HotspotSnapshotService(instrumentationContext, serviceContext);
    }

    public void configure(ConfigData configData)
            throws ConfigurationException {
        // The flag read on entry decides only the last step: when it is non-zero,
        // AgentFlags.stateA is toggled after everything else has been read.
        int i = AgentFlags.stateIc;
        configMap = configData.getProperties();
        // Each read below passes the field's current value as the fallback, so a key missing from
        // the map leaves that setting as it was.
        ConfigReader reader = new ConfigReader(configMap);
        LoggerAdapter logger = new LoggerAdapter(log);

        //call stack配置
        maxCallStacks = reader.getInt(maxCallStacksKey, maxCallStacks, logger);
        // The counters get new bounds in place rather than being replaced, so every holder of the
        // counter object sees the new bound.
        callStackBuffer.setValue(reader.getInt(callStackBufferKey, callStackBuffer.getValue(), logger));
        exitCallBuffer.setValue(reader.getInt(exitCallBufferKey, exitCallBuffer.getValue(), logger));
        pendingBuffer.setValue(reader.getInt(pendingBufferKey, pendingBuffer.getValue(), logger));
        retainedBuffer.setValue(reader.getInt(retainedBufferKey, retainedBuffer.getValue(), logger));
        stackDepth = reader.getInt(stackDepthKey, stackDepth, logger);
        spanMax = reader.getInt(spanMaxKey, spanMax, logger);
        spanLimit = reader.getInt(spanLimitKey, spanLimit, logger);
        maxExitCalls = reader.getInt(maxExitCallsKey, maxExitCalls, logger);
        maxSnapshots = reader.getInt(maxSnapshotsKey, maxSnapshots, logger);
        minDuration = reader.getInt(minDurationKey, minDuration, logger);
        spanWindow = reader.getInt(spanWindowKey, spanWindow, logger);
        spanTimeout = reader.getInt(spanTimeoutKey, spanTimeout, logger);
        maxCalls = reader.getInt(maxCallsKey, maxCalls, logger);
        threshold = reader.getInt(thresholdKey, threshold, logger);
        thresholdMs = reader.getInt(thresholdMsKey, thresholdMs, logger);
        // Some settings live in SnapshotConfig2 statics instead of this class and are read and
        // written there in the same way.
        SnapshotConfig2.exitCallTime = reader.getInt(exitCallTimeKey, SnapshotConfig2.exitCallTime, logger);
        SnapshotConfig2.exitCallWindow = reader.getInt(exitCallWindowKey, SnapshotConfig2.exitCallWindow, logger);
        SnapshotConfig2.asyncCall = reader.getInt(asyncCallKey, SnapshotConfig2.asyncCall, logger);
        SnapshotConfig2.asyncThreshold = reader.getInt(asyncThresholdKey, SnapshotConfig2.asyncThreshold, logger);
        SnapshotConfig2.asyncMax = reader.getInt(asyncMaxKey, SnapshotConfig2.asyncMax, logger);
        SnapshotConfig2.callStackEnabled = reader.getBoolean(callStackEnabledKey, SnapshotConfig2.callStackEnabled, logger);

        // Unlike the other reads, the fallback here is the fixed 120, not the current value, and
        // no lower bound is applied on this path; the listener clamps the same property to at
        // least 120.
        SnapshotConfig2.intervalSeconds = reader.readInt(strings[10], 120, logger);
        // Derived in int arithmetic: 120 seconds gives 120000 ms, and a value above 2147483
        // seconds would overflow.
        SnapshotConfig2.intervalMillis = 1000 * SnapshotConfig2.intervalSeconds;

        debugMode = reader.getBoolean(debugModeKey, debugMode, logger);
        maxSnapshotCount = reader.getInt(maxSnapshotCountKey, maxSnapshotCount, logger);
        maxDepth = reader.getInt(maxDepthKey, maxDepth, logger);
        minSamples = reader.getInt(minSamplesKey, minSamples, logger);
        samplingRate = reader.getInt(samplingRateKey, samplingRate, logger);
        enabled = reader.getBoolean(enabledKey, enabled, logger);
        traceEnabled = reader.getBoolean(traceEnabledKey, traceEnabled, logger);
        detailEnabled = reader.getBoolean(detailEnabledKey, detailEnabled, logger);
        batchSize = reader.getInt(batchSizeKey, batchSize, logger);
        queueLimit = reader.getInt(queueLimitKey, queueLimit, logger);
        flushInterval = reader.getInt(flushIntervalKey, flushInterval, logger);
        captureParams = reader.getBoolean(captureParamsKey, captureParams, logger);
        captureLimit = reader.getInt(captureLimitKey, captureLimit, logger);
        captureMaxLength = reader.getInt(captureMaxLengthKey, captureMaxLength, logger);
        cleanupInterval = reader.getInt(cleanupIntervalKey, cleanupInterval, logger);
        retryCount = reader.getInt(retryCountKey, retryCount, logger);
        verbose = reader.getBoolean(verboseKey, verbose, logger);
        historySize = reader.getInt(historySizeKey, historySize, logger);
        historyLimit = reader.getInt(historyLimitKey, historyLimit, logger);
        strictMode = reader.getBoolean(strictModeKey, strictMode, logger);
        hotspotSupport = reader.getBoolean(hotspotSupportKey, hotspotSupport, logger);
        asyncEnabled = reader.getBoolean(asyncEnabledKey, asyncEnabled, logger);
        exitEnabled = reader.getBoolean(exitEnabledKey, exitEnabled, logger);
        exitLimit = reader.getInt(exitLimitKey, exitLimit, logger);
        nestedCapture = reader.getBoolean(nestedCaptureKey, nestedCapture, logger);
        propagation = reader.getBoolean(propagationKey, propagation, logger);
        errorCapture = reader.getBoolean(errorCaptureKey, errorCapture, logger);
        sqlCapture = reader.getBoolean(sqlCaptureKey, sqlCapture, logger);
        maxNesting = reader.getInt(maxNestingKey, maxNesting, logger);
        maxArgs = reader.getInt(maxArgsKey, maxArgs, logger);
        maxReturn = reader.getInt(maxReturnKey, maxReturn, logger);
        maxThrowable = reader.getInt(maxThrowableKey, maxThrowable, logger);
        // A missing key gives null, which applyDebugSetting ignores because it has no text, so the
        // call graph setting is left as it is.
        applyDebugSetting(reader.getString(debugLogKey, null, logger));
        spanBuffer.setValue(reader.getInt(spanBufferKey, spanBuffer.getValue(), logger));
        pollInterval = reader.getInt(pollIntervalKey, pollInterval, logger);
        persistEnabled = reader.getBoolean(persistEnabledKey, persistEnabled, logger);
        hotspotActive = reader.getBoolean(hotspotActiveKey, hotspotActive, logger);
        // The flag picks one of two texts, strings[8] when on and strings[5] when off, to fill the
        // format in strings[6]; the detector log line below works the same way.
        log.info(String.format(strings[6], hotspotActive ? strings[8] : strings[5]));
        detectorEnabled = reader.getBoolean(detectorEnabledKey, detectorEnabled, logger);
        log.info(String.format(strings[9], detectorEnabled ? strings[8] : strings[5]));
        detectorCount = reader.getInt(detectorCountKey, detectorCount, logger);
        log.info(String.format(strings[11], Integer.valueOf(detectorCount)));
        logDetail = reader.getBoolean(logDetailKey, logDetail, logger);
        detailMode = reader.getBoolean(detailModeKey, detailMode, logger);
        SnapshotConfig2.verboseLogging = reader.getBoolean(strings[12], SnapshotConfig2.verboseLogging, logger);

        // pollInterval has already been read above, so a missing timeout key takes the newly
        // configured poll interval rather than the old one.
        timeout = reader.getInt(strings[7], pollInterval, logger);

        // configure only activates the registry; a false value here does not deactivate it, which
        // only the listener does.
        if (hotspotActive) {
            AgentRegistry.getInstance().activate();
        }
        // The hotspot manager gets the raw config data after all static fields hold their new
        // values.
        hotspotManager.onData(configData);
        // Runs last, so observers see the complete new configuration.
        changeNotifier.notifyObservers();

        if (i != 0) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }

    /**
     * Blank or null input does nothing. Otherwise the text is parsed with false as the fallback;
     * if that differs from CallGraphFactory's state, the change is logged and applied and, when
     * AgentFlags.stateIc is 0, the method returns. When the state already matches, only the second
     * log line is written. For example, "true" while disabled enables it and returns.
     */
    private void applyDebugSetting(String setting) {
        if (StringUtils.hasText(setting)) {
            boolean enabled = StringUtils.parseBoolean(setting, false);
            if (CallGraphFactory.getInstance().isEnabled() != enabled) {
                log.info(strings[1] + enabled);
                CallGraphFactory.getInstance().setEnabled(enabled);
                if (AgentFlags.stateIc == 0) {
                    return;
                }
            }
            log.info(strings[0] + enabled + strings[2]);
        }
    }

    public void start()
            throws StartException {
        int i = AgentFlags.stateIc;

        // An optional system property named by strings[17] can override the queue depth computed
        // below.
        String sizeStr = SystemProperties.getProperty(strings[17]);
        // Computed in double and truncated by the cast: with the defaults, (100 + 5) * 1.2 = 126.0
        // gives 126, and spanMax 101 with stackDepth 5 gives 127.2, which becomes 127.
        int depth = (int) ((spanMax + stackDepth) * 1.2);
        // The computed depth is only the fallback, so a parseable system property value wins.
        depth = StringUtils.parseInt(sizeStr, depth);
        if (log.isDebugEnabled()) {
            // The debug message says which source was used: strings[20] when the property was set,
            // strings[18] when the computed depth stands.
            String logMsg = (sizeStr != null ? strings[20] + depth : strings[18] + depth);
            log.debug(logMsg);
        }
        IKernel kernel = serviceContext.getKernel();
        CommonServices services = serviceContext.getCommonServicesProvider().get();

        // Two monitors, named by strings[21] and strings[19], are given to the snapshot queue
        // bound and the call queue bound, with this service as the last argument.
        BoundedQueueSnapshotMonitor spanMonitor = new BoundedQueueSnapshotMonitor(strings[21], serviceContext.getServiceDescriptor(), services, kernel.getConfigManager(), SnapshotService4.this);
        BoundedQueueSnapshotMonitor callMonitor = new BoundedQueueSnapshotMonitor(strings[19], serviceContext.getServiceDescriptor(), services, kernel.getConfigManager(), SnapshotService4.this);

        // Both queues get the same depth and the CALL_ACTION_IF_BOUND_EXCEEDED policy; the
        // snapshot queue's first argument is maxDepth and the call queue's is minSamples.
        AgentConfiguration.configureSnapshotQueueBounds(maxDepth, depth, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, spanMonitor, new LoggerAdapter(log));
        AgentConfiguration.configureCallQueueBounds(minSamples, depth, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, callMonitor, new LoggerAdapter(log));

        // configMap is set only by configure, so start before configure fails here.
        String captureKey = configMap.get(captureFlagKey);
        // A missing or unparsable value gives false, which is passed to the engine as its capture
        // flag.
        boolean capture = StringUtils.parseBoolean(captureKey, false);
        IConfigurationChannel channel = kernel.getConfigManager().getIConfigChannel();
        // Casting serviceContext to AgentKernel2 requires the context object to also be that type;
        // otherwise the cast throws ClassCastException.
        snapshotEngine = new SnapshotService5(channel, ((AgentKernel2) serviceContext).getEventPublisher(),
                configMap, hotspotManager, kernel.getLogsDir(),
                kernel.getInstrumentation(), serviceContext.getServiceDescriptor(),
                kernel.getConfigManager(), capture, detectorEnabled, services);
        // The engine's reporter starts before the exit-call registry exists, so exit calls may
        // only be registered after start returns.
        snapshotEngine.startReporter();

        InstrumentationContext instrumentationContext = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        BciEngineConfig config = instrumentationContext.getBciEngineConfig();
        // The registry combines the BCI engine config with the kernel's instrumentation; lookup
        // and the register methods go through this static field.
        exitCallRegistry = new CallRegistry(config, ((AgentKernel2) serviceContext).getInstrumentation());
        // Runs after the registry exists, with the same config map the engine received.
        new SnapshotInitializer().initialize(instrumentationContext, configMap);

        boolean flag = TransactionMonitorService4.getInstance().isDevModeEnabled();
        // When dev mode is already on at start, update is called directly with a null Observable
        // so the limits are lifted at once; the observer added next hears only later changes.
        if (flag) {
            update(null, flag);
        }

        TransactionMonitorService4.getInstance().addDevModeObserver(this);
        // Initialized only after snapshotEngine exists, because it receives the engine; its start
        // is left to allServicesStarted.
        hotspotManager.initialize(snapshotEngine);

        // When AgentFlags.stateA is set, the counter read on entry plus one is stored back into
        // AgentFlags.stateIc.
        if (AgentFlags.stateA) {
            AgentFlags.stateIc = i + 1;
        }
    }

    public void allServicesStarted() {
        // The hotspot manager is started only once every service is up, not in start.
        hotspotManager.start();
        // When logDetail is true no provider is created, and later detailModeKey changes only
        // update the field.
        if (!logDetail) {
            detailProvider = new SnapshotInfoProvider(this, log);
            detailProvider.setDetailMode(detailMode);
        }
    }

    /**
     * Nothing is torn down here; hotDisable is the method that stops the engine and clears hotspot
     * data.
     */
    public void stop()
            throws StopException {
    }

    public boolean isCallStackFilterEnabled() {
        return snapshotEngine.getCallStackHandler().isEnabled();
    }

    /**
     * Static, and it reads the registry that start creates, so calling it earlier throws
     * NullPointerException.
     */
    public static CallInfo lookup(String entityName) {
        return exitCallRegistry.getCallInfo(entityName);
    }

    public void initSnapshot(TransactionContext2 context2) {
        // Goes straight to the engine with no null check, so this and the other forwarding methods
        // need start to have run.
        snapshotEngine.updateSnapshotState(context2);
    }

    public TransactionSnapshotContext getSnapshotContext(TransactionContext2 context2) {
        return snapshotEngine.getSnapshotContext(context2);
    }

    public void addProcessSnapshot(ProcessSnapshotData data) {
        snapshotEngine.submitProcessSnapshot(data);
    }

    public void addCallGraph(TransactionContext2 context2, RootNodeKey rootNodeKey) {
        // Any Throwable from the engine is logged with the transaction name and not passed on, so
        // a failed call graph never reaches the caller.
        try {
            snapshotEngine.processRequest(context2, rootNodeKey);
        }
        catch (Throwable t) {
            log.error(strings[14] + context2.getTransactionName() + "", t);
        }
    }

    public void addRecordCallGraph(TransactionContext2 context2, TransactionRecord rootNode, RootNodeKey rootNodeKey) {
        try {
            // Guarded the same way as addCallGraph: failures are logged with the transaction name
            // and swallowed.
            snapshotEngine.processExitCall(context2, rootNode, rootNodeKey);
        }
        catch (Throwable t) {
            log.error(strings[14] + context2.getTransactionName() + "", t);
        }
    }

    public void updateDuration(TransactionContext2 context2, long txnDurationInterval) {
        try {
            // Failures are logged with the fixed message strings[22], without the transaction
            // name.
            snapshotEngine.updateDuration(context2, txnDurationInterval);
        }
        catch (Throwable t) {
            log.error(strings[22], t);
        }
    }

    public void addHotspots(TransactionContext2 txn, HotspotCallTracker hotspotRegistry) {
        // Not guarded, unlike the call graph methods, so engine exceptions reach the caller.
        snapshotEngine.startHotspotSnapshot(txn, hotspotRegistry);
    }

    public void captureSnapshot(TransactionContext2 context2, TransactionRecord record, IConfigurationChannel capture, Thread thread, String errorMsg, int errorCount, boolean sampling, long prevErrorTime, int sample) {
        // All nine arguments are passed to the engine unchanged and in the same order.
        snapshotEngine.reportStallSnapshot(context2, record, capture, thread, errorMsg, errorCount, sampling, prevErrorTime, sample);
    }

    public void completeSnapshot(TransactionContext2 context2) {
        try {
            snapshotEngine.finishSnapshot(context2);
        }
        catch (Throwable t) {
            log.error(strings[4] + context2.getTransactionName() + "", t);
        }
    }

    public void registerExitCall(CallKey callKey, CallType type) {
        // The registry is static, so types registered here are shared by every instance of this
        // class.
        exitCallRegistry.register(callKey, type);
    }

    public void registerExitCallByName(String entityName, CallType type) {
        // Wraps the bare name in a MethodCallKey so it joins the same registry as keys from
        // registerExitCall.
        MethodCallKey callKey = new MethodCallKey(entityName);
        exitCallRegistry.register(callKey, type);
    }

    public boolean isRegisteredExitCall(String callName) {
        return exitCallRegistry.isTracked(callName);
    }

    public void registerExitCallDetail(String entityName, CallType type, String detailedType) {
        // Unlike the other registration methods, this passes the name, type and a detail string to
        // trackCall instead of building a key.
        exitCallRegistry.trackCall(entityName, type, detailedType);
    }

    public boolean isSnapshotInProgress(TransactionContext2 txn) {
        return snapshotEngine.isSnapshotInProgress(txn);
    }

    /** A call of a hotspot leaf method that took long: the request's snapshot samples the call stack it ended in. */
    public void recordLeafSample(TransactionContext2 txn, long startTime) {
        // A transaction with no active snapshot is ignored, so callers need not check first.
        SnapshotContext context = txn.getActiveSnapshot();
        if (context != null) {
            context.sampleCallStack(startTime);
        }
    }

    public void addElapsedTime(TransactionContext2 txn, long incrementalDuration) {
        SnapshotContext context = txn.getActiveSnapshot();
        // Returns quietly when no snapshot is active, so durations of unsampled transactions are
        // dropped.
        if (context == null) {
            return;
        }
        context.addElapsedTime(incrementalDuration);
    }

    public void onExitCallStart(TransactionContext2 txn, TransactionExitPointType exitPointTypeType, TransactionNode node) {
        // When the counter read here is 0, each skip below returns at once. A type outside
        // AgentFlags' supported set is skipped; so is a call once the snapshot already counts
        // threshold exit calls. With threshold 100, a count of 99 starts the call and a count of
        // 100 skips it.
        int i = AgentFlags.stateIc;
        SnapshotContext context = txn.getActiveSnapshot();
        if (context == null) {
            return;
        }
        if (!isExitPointSupported(exitPointTypeType)) {
            context.skipExitCall();
            if (i == 0) return;
        }
        if (context.getExitCallCount() >= threshold) {
            context.skipExitCall();
            if (i == 0) return;
        }
        // Reached only after both checks pass when the counter is 0.
        context.startExitCall();
    }

    private boolean isExitPointSupported(TransactionExitPointType type) {
        return AgentFlags.isExitPointSupported(type);
    }

    public void onExitCallEnd(TransactionContext2 txn,
                              SnapshotExitCall sample,
                              TransactionExitPointType exitPointType, TransactionNode node) {
        // Unlike onExitCallStart, a missing snapshot here is logged as a warning before returning.
        int i = AgentFlags.stateIc;
        SnapshotContext context = txn.getActiveSnapshot();
        if (context == null) {
            log.warn(strings[3] + txn);
            return;
        }
        handled:
        {
            // Unsupported types and samples with nested async calls are added without raising the
            // exit-call count, so they never use up the threshold; when the counter is 0 the block
            // ends here.
            if (!isExitPointSupported(exitPointType) || sample.hasNestedAsyncCalls()) {
                context.addExitCall(sample, node);
                if (i == 0) break handled;
            }
            // The count goes up only when addExitCall accepts the sample; once the count reaches
            // threshold, the sample is not added, and the aggregator is marked as at its limit and
            // the dropped call is recorded. With threshold 100, the sample arriving at count 100
            // is only counted as dropped.
            if (context.getExitCallCount() < threshold || sample.hasNestedAsyncCalls()) {
                if (context.addExitCall(sample, node)) {
                    context.incrementExitCallCount();
                }
                if (i != 0) {
                    context.getExitCallAggregator().setLimitReached(true);
                    context.getExitCallAggregator().recordDroppedCall();
                }
            } else {
                context.getExitCallAggregator().setLimitReached(true);
                context.getExitCallAggregator().recordDroppedCall();
            }
        }
        // After the block, samples of unsupported types are also aggregated, so they still appear
        // in the aggregate totals.
        if (!AgentFlags.isExitPointSupported(exitPointType)) {
            context.getExitCallAggregator().aggregate(sample);
        }
    }

    /** An exit call counted at its start turned out not to be one: the snapshot skips it. */
    public void discardExitCall(TransactionContext2 txn) {
        // A transaction with no active snapshot is ignored.
        SnapshotContext context = txn.getActiveSnapshot();
        if (context != null) {
            context.skipExitCall();
        }
    }

    public void aggregateExitCall(TransactionContext2 txn, SnapshotExitCall call) {
        SnapshotContext context = txn.getActiveSnapshot();
        // A missing snapshot is logged as a warning with the transaction and the sample is
        // dropped.
        if (context == null) {
            log.warn(strings[13] + txn);
            return;
        }
        context.getExitCallAggregator().aggregate(call);
    }

    public void addExitCallWithCount(TransactionContext txn, SnapshotExitCall call, int count) {
        SnapshotContext context = txn.getActiveSnapshot();
        // Here a missing snapshot is logged only at debug level, unlike aggregateExitCall and
        // aggregateExitCalls, which warn.
        if (context == null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[13] + txn);
            }
            return;
        }
        // Hands the sample and its repeat count to the aggregator in one call instead of one call
        // per occurrence.
        context.getExitCallAggregator().aggregateCount(call, count);
    }

    public void aggregateExitCalls(TransactionContext2 txn, Map<String, Map<String, SnapshotExitCall>> aggregates) {
        SnapshotContext context = txn.getActiveSnapshot();
        if (context == null) {
            log.warn(strings[13] + txn);
            return;
        }
        // The nested map is handed to the aggregator whole.
        context.getExitCallAggregator().aggregateAll(aggregates);
    }

    public void suspendSnapshot(TransactionContext2 txn) {
        // suspend and resume below both do nothing when no snapshot is active, so the calls need
        // not be paired by the caller.
        SnapshotContext context = txn.getActiveSnapshot();
        if (context != null) {
            context.suspend();
        }
    }

    public void resumeSnapshot(TransactionContext2 txn) {
        SnapshotContext context = txn.getActiveSnapshot();
        if (context != null) {
            context.resume();
        }
    }

    /**
     * Synchronized on the same monitor as update, so a property write and the dev-mode switch of
     * overrides never interleave. Each branch matches one key; when the counter read at entry is
     * 0, a matched branch leaves the block, otherwise later checks still run.
     */
    public synchronized void servicePropertyChanged(String serviceName, String property, String newValue) {
        int i = AgentFlags.stateIc;
        // Every pushed change is logged with its property name and new value before any parsing.
        log.info(strings[23] + property + strings[28] + newValue);

        handled:
        {
            if (property.equals(enabledKey)) {
                // Boolean.parseBoolean yields true only for "true" in any case, so any other text
                // such as "yes" turns the setting off; the branches below that use
                // StringUtils.parseBoolean keep the current value as their fallback.
                enabled = Boolean.parseBoolean(newValue);
                if (i == 0) break handled;
            }
            if (property.equals(debugModeKey)) {
                debugMode = Boolean.parseBoolean(newValue);
                if (i == 0) break handled;
            }
            if (property.equals(captureParamsKey)) {
                captureParams = Boolean.parseBoolean(newValue);
                if (i == 0) break handled;
            }
            if (property.equals(verboseKey)) {
                verbose = StringUtils.parseBoolean(newValue, verbose);
                if (i == 0) break handled;
            }
            if (property.equals(strictModeKey)) {
                strictMode = StringUtils.parseBoolean(newValue, strictMode);
                if (i == 0) break handled;
            }
            if (property.equals(hotspotSupportKey)) {
                // The fallback here is false, not the current value.
                hotspotSupport = StringUtils.parseBoolean(newValue, false);
                if (i == 0) break handled;
            }
            if (property.equals(debugLogKey)) {
                applyDebugSetting(newValue);
                if (i == 0) break handled;
            }
            if (property.equals(detailEnabledKey)) {
                detailEnabled = StringUtils.parseBoolean(newValue, detailEnabled);
                if (i == 0) break handled;
            }
            if (property.equals(callStackEnabledKey)) {
                SnapshotConfig2.callStackEnabled = StringUtils.parseBoolean(newValue, SnapshotConfig2.callStackEnabled);
                if (i == 0) break handled;
            }
            if (property.equals(captureFlagKey)) {
                boolean enabled = StringUtils.parseBoolean(newValue, false);
                // The engine switches its call stack mode directly; the flag is not stored in a
                // field of this class.
                snapshotEngine.switchCallStackMode(enabled);
                if (i == 0) break handled;
            }
            if (property.equals(traceEnabledKey)) {
                traceEnabled = StringUtils.parseBoolean(newValue, traceEnabled);
                if (i == 0) break handled;
            }
            if (property.equals(exitEnabledKey)) {
                exitEnabled = StringUtils.parseBoolean(newValue, exitEnabled);
                if (i == 0) break handled;
            }
            if (property.equals(exitLimitKey)) {
                exitLimit = StringUtils.parseInt(newValue, exitLimit);
                if (i == 0) break handled;
            }
            if (property.equals(errorCaptureKey)) {
                errorCapture = StringUtils.parseBoolean(newValue, errorCapture);
                if (i == 0) break handled;
            }
            if (property.equals(nestedCaptureKey)) {
                nestedCapture = StringUtils.parseBoolean(newValue, nestedCapture);
                if (i == 0) break handled;
            }
            if (property.equals(sqlCaptureKey)) {
                sqlCapture = StringUtils.parseBoolean(newValue, sqlCapture);
                if (i == 0) break handled;
            }
            if (property.equals(propagationKey)) {
                propagation = StringUtils.parseBoolean(newValue, propagation);
                if (i == 0) break handled;
            }
            if (property.equals(persistEnabledKey)) {
                persistEnabled = StringUtils.parseBoolean(newValue, persistEnabled);
                if (i == 0) break handled;
            }
            if (property.equals(hotspotCheckKey)) {
                hotspotCheck = StringUtils.parseBoolean(newValue, hotspotCheck);
                // The new flag is also pushed to CallStackSampler3, so sampling follows it
                // immediately.
                CallStackSampler3.setEnabled(hotspotCheck);
                if (i == 0) break handled;
            }
            if (property.equals(hotspotActiveKey)) {
                boolean newHotspotActive = StringUtils.parseBoolean(newValue, hotspotActive);
                // Acts only on a real change, so repeating the current value neither activates nor
                // deactivates the registry again and writes no log line.
                if (hotspotActive != newHotspotActive) {
                    hotspotActive = newHotspotActive;
                    if (hotspotActive) {
                        AgentRegistry.getInstance().activate();
                        if (i != 0) {
                            AgentRegistry.getInstance().deactivate();
                        }
                    } else {
                        AgentRegistry.getInstance().deactivate();
                    }
                    log.info(String.format(strings[24], hotspotActive ? strings[8] : strings[5]));
                }
                if (i == 0) break handled;
            }
            if (property.equals(detectorEnabledKey)) {
                boolean newDetectorEnabled = StringUtils.parseBoolean(newValue, detectorEnabled);
                if (detectorEnabled != newDetectorEnabled) {
                    detectorEnabled = newDetectorEnabled;
                    log.info(String.format(strings[9], detectorEnabled ? strings[8] : strings[5]));
                    // Before start there is no engine, so only the field changes; start later
                    // reads the field when building the engine.
                    if (snapshotEngine != null) {
                        snapshotEngine.setSnapshotsEnabled(detectorEnabled);
                    }
                }
                if (i == 0) break handled;
            }
            if (property.equals(detectorCountKey)) {
                int newDetectorCount = StringUtils.parseInt(newValue, detectorCount);
                // The new count is logged only when it differs from the current one.
                if (detectorCount != newDetectorCount) {
                    detectorCount = newDetectorCount;
                    log.info(String.format(strings[11], Integer.valueOf(detectorCount)));
                }
                if (i == 0) break handled;
            }
            if (property.equals(detailModeKey)) {
                detailMode = StringUtils.parseBoolean(newValue, detailMode);
                // With no provider the field still takes the new value, and the block is left
                // whatever the counter holds.
                if (detailProvider == null) {
                    break handled;
                }
                detailProvider.setDetailMode(detailMode);
                if (i == 0) break handled;
            }
            if (property.equals(strings[7])) {
                // The fallback is the current timeout, so unparsable text leaves it unchanged.
                timeout = StringUtils.parseInt(newValue, timeout);
                if (i == 0) break handled;
            }

            // Reached only when no branch above left the block; every key from here on carries a
            // whole number, and a negative value such as -5 is logged with a warning and the
            // method returns before observers are notified.
            int intValue = StringUtils.toInt(newValue);
            if (intValue < 0) {
                log.warn(strings[26] + property + strings[29] + newValue);
                return;
            }
            if (property.equals(maxCallStacksKey)) {
                // While dev mode has lifted the limits, overrides is non-null and the new value
                // goes into the overrides holder instead of the live field, so the lifted limit
                // stays in force; the same pattern repeats for every limit that
                // applyUnlimitedLimits changes.
                if (overrides != null) {
                    overrides.maxCallStacks = intValue;
                    if (i == 0) break handled;
                }
                maxCallStacks = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(callStackBufferKey)) {
                if (overrides != null) {
                    overrides.callStackBuffer = intValue;
                    if (i == 0) break handled;
                }
                callStackBuffer.setValue(intValue);
                if (i == 0) break handled;
            }
            if (property.equals(exitCallBufferKey)) {
                if (overrides != null) {
                    overrides.exitCallBuffer = intValue;
                    if (i == 0) break handled;
                }
                exitCallBuffer.setValue(intValue);
                if (i == 0) break handled;
            }
            if (property.equals(pendingBufferKey)) {
                if (overrides != null) {
                    overrides.pendingBuffer = intValue;
                    if (i == 0) break handled;
                }
                pendingBuffer.setValue(intValue);
                if (i == 0) break handled;
            }
            if (property.equals(retainedBufferKey)) {
                // This counter has no overrides branch because dev mode does not change it;
                // minDuration, maxCalls and the later settings below are written to the live field
                // in the same way.
                retainedBuffer.setValue(intValue);
                if (i == 0) break handled;
            }
            if (property.equals(stackDepthKey)) {
                if (overrides != null) {
                    overrides.stackDepth = intValue;
                    if (i == 0) break handled;
                }
                stackDepth = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(spanMaxKey)) {
                if (overrides != null) {
                    overrides.spanMax = intValue;
                    if (i == 0) break handled;
                }
                spanMax = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(spanLimitKey)) {
                if (overrides != null) {
                    overrides.spanLimit = intValue;
                    if (i == 0) break handled;
                }
                spanLimit = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxExitCallsKey)) {
                if (overrides != null) {
                    overrides.maxExitCalls = intValue;
                    if (i == 0) break handled;
                }
                maxExitCalls = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxSnapshotsKey)) {
                if (overrides != null) {
                    overrides.maxSnapshots = intValue;
                    if (i == 0) break handled;
                }
                maxSnapshots = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(minDurationKey)) {
                minDuration = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(spanWindowKey)) {
                if (overrides != null) {
                    overrides.spanWindow = intValue;
                    if (i == 0) break handled;
                }
                spanWindow = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(spanTimeoutKey)) {
                if (overrides != null) {
                    overrides.spanTimeout = intValue;
                    if (i == 0) break handled;
                }
                spanTimeout = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxCallsKey)) {
                maxCalls = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(thresholdKey)) {
                threshold = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(thresholdMsKey)) {
                thresholdMs = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(exitCallTimeKey)) {
                if (overrides != null) {
                    overrides.exitCallTime = intValue;
                    if (i == 0) break handled;
                }
                SnapshotConfig2.exitCallTime = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxSnapshotCountKey)) {
                maxSnapshotCount = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxDepthKey)) {
                maxDepth = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(minSamplesKey)) {
                minSamples = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(samplingRateKey)) {
                samplingRate = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(exitCallWindowKey)) {
                SnapshotConfig2.exitCallWindow = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(asyncCallKey)) {
                SnapshotConfig2.asyncCall = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(asyncThresholdKey)) {
                SnapshotConfig2.asyncThreshold = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(asyncMaxKey)) {
                SnapshotConfig2.asyncMax = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(strings[10])) {
                // Clamped to at least 120 seconds: 60 gives 120 and 120000 ms, while 300 gives 300
                // and 300000 ms.
                SnapshotConfig2.intervalSeconds = Math.max(intValue, 120);
                SnapshotConfig2.intervalMillis = 1000 * SnapshotConfig2.intervalSeconds;
                if (i == 0) break handled;
            }
            if (property.equals(queueLimitKey)) {
                queueLimit = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(flushIntervalKey)) {
                flushInterval = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(captureLimitKey)) {
                captureLimit = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(captureMaxLengthKey)) {
                captureMaxLength = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(cleanupIntervalKey)) {
                cleanupInterval = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(retryCountKey)) {
                retryCount = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(historySizeKey)) {
                historySize = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(historyLimitKey)) {
                historyLimit = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(spanBufferKey)) {
                spanBuffer.setValue(intValue);
                if (i == 0) break handled;
            }
            if (property.equals(maxNestingKey)) {
                maxNesting = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxArgsKey)) {
                maxArgs = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxReturnKey)) {
                maxReturn = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(maxThrowableKey)) {
                maxThrowable = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(exitCallLimitKey)) {
                SnapshotConfig2.exitCallLimit = intValue;
                if (i == 0) break handled;
            }
            if (property.equals(pollIntervalKey)) {
                pollInterval = intValue;
                if (i == 0) break handled;
            }
            // Reached only when no branch left the block, and logs the property name between two
            // fixed texts.
            log.info(strings[25] + property + strings[27]);
        }

        // Runs after any change that was not rejected as negative, including one that matched no
        // key.
        changeNotifier.notifyObservers();
    }

    // The snapshot service as the transaction monitor calls it

    public void attachCallStack(TransactionContext context, RootNodeKey rootNode) {
        // The methods from here on translate the transaction monitor's names and argument types
        // into the methods above.
        addCallGraph(context, rootNode);
    }

    public void startSnapshot(TransactionContext context, TransactionRecord record, RootNodeKey rootNode) {
        addRecordCallGraph(context, record, rootNode);
    }

    public void endSnapshot(TransactionContext context) {
        // Casts to TransactionContext2, so a context of another type throws ClassCastException;
        // the second completeSnapshot overload below does the same.
        completeSnapshot((TransactionContext2) context);
    }

    public void completeSnapshot(TransactionContext context) {
        completeSnapshot((TransactionContext2) context);
    }

    public void recordDuration(TransactionContext context, long duration) {
        updateDuration(context, duration);
    }

    public void captureSnapshot(TransactionContext context, TransactionRecord record, IConfigurationChannel channel,
                                Thread thread, String name, int id, boolean enabled, long timestamp, int count) {
        captureSnapshot((TransactionContext2) context, record, channel, thread, name, id, enabled, timestamp, count);
    }

    public void registerCallType(String name, CallType callType) {
        registerExitCallByName(name, callType);
    }

    @Deprecated
    public boolean isEnabledFor(String name) {
        // Same answer as isRegisteredExitCall, read from the shared static registry.
        return isRegisteredExitCall(name);
    }

    public boolean isActive() {
        // Reports the enabled setting, not whether the engine has started; isRunning answers that.
        return enabled;
    }

    public void addExitPoint(TransactionContext context, TransactionExitPointType exitPointType, TransactionNode node) {
        onExitCallStart(context, exitPointType, node);
    }

    public void addExitCall(TransactionContext context, SnapshotExitCall exitCall, TransactionExitPointType exitPointType,
                            TransactionNode node) {
        onExitCallEnd(context, exitCall, exitPointType, node);
    }

    public void recordExitCall(TransactionContext context, SnapshotExitCall exitCall) {
        aggregateExitCall(context, exitCall);
    }

    public void flagForSnapshot(TransactionContext context) {
        initSnapshot(context);
    }

    public boolean shouldSnapshot(TransactionContext context) {
        // Asks the engine, so start must have run.
        return snapshotEngine.shouldSnapshot(context);
    }

    public void setEnabled(boolean enabled) {
        setSnapshotsEnabled(enabled);
    }

    public void attachHotspots(TransactionContext context, HotspotCallTracker tracker) {
        addHotspots(context, tracker);
    }

    public int getSnapshotCount() {
        // Returns the configured maxSnapshotCount limit, not a number of stored snapshots.
        return maxSnapshotCount;
    }

    public int getPendingCount() {
        return snapshotEngine.getPendingCount();
    }

    public int getMaxSnapshots() {
        return maxSnapshots;
    }

    public boolean isRunning() {
        // snapshotEngine is never set back to null, so this stays true after hotDisable and stop.
        return snapshotEngine != null;
    }

    public void attachExitCalls(TransactionContext context, Map<String, Map<String, SnapshotExitCall>> exitCalls) {
        aggregateExitCalls(context, exitCalls);
    }

    public void flush() {
        snapshotEngine.flushReports();
    }

    public void setCollecting(boolean collecting) {
        snapshotEngine.setCollectionEnabled(collecting);
    }

    public CallStackFilter getCallStackManager() {
        return getCallStackFilter();
    }

    public void discard(TransactionContext context) {
        // discard and setStartTime below both act on the active snapshot only when there is one.
        SnapshotContext snapshot = context.getActiveSnapshot();
        if (snapshot != null) {
            snapshot.discard();
        }
    }

    public SnapshotDecision getState(TransactionContext context) {
        return snapshotEngine.evaluateRequest(context);
    }

    public void restoreProcessData(ProcessSnapshotData data) {
        addProcessSnapshot(data);
    }

    public void setStartTime(TransactionContext context, long startTime) {
        SnapshotContext snapshot = context.getActiveSnapshot();
        if (snapshot != null) {
            snapshot.setStartTimestamp(startTime);
        }
    }

    public void addPolicy(SnapshotConfig policy) {
        addSnapshotConfig(policy);
    }

    public void removePolicy(SnapshotConfig policy) {
        removeSnapshotConfig(policy);
    }

    // A snapshot running longer than the timeout is given up
    public boolean isExpired(long time) {
        // Strictly greater: with timeout 500, 500 is not expired and 501 is.
        return time > timeout;
    }

    public void hotDisable() {
        // The engine stops first, then per-thread hotspot data and the two registries are cleared,
        // and the hotspot manager is paused last.
        snapshotEngine.stop();
        AHotspotInterceptor.resetAllThreadData();
        HotspotRegistry.clear();
        AsyncCallRegistry.clear();
        hotspotManager.pause();
    }

    public void hotEnable() {
        // Restarts the engine's reporter and resumes the hotspot manager; the registries cleared
        // by hotDisable are not refilled here.
        snapshotEngine.startReporter();
        hotspotManager.resume();
    }

    public int getSamplingInterval() {
        // The value 10 makes the method ask the call stack handler for its threshold; any other
        // value is returned directly, which includes Integer.MIN_VALUE while dev mode has lifted
        // the limits.
        if (SnapshotConfig2.exitCallTime != 10) {
            return SnapshotConfig2.exitCallTime;
        }
        return snapshotEngine.getCallStackHandler().getThreshold();
    }

    public int getAsyncMax() {
        return SnapshotConfig2.asyncMax;
    }

    public void setCallStackFilterEnabled(boolean enabled) {
        snapshotEngine.getCallStackHandler().setEnabled(enabled);
    }

    public void setSnapshotsEnabled(boolean enabled) {
        snapshotEngine.setSnapshotsEnabled(enabled);
    }

    public int getCurrentSamplingInterval() {
        return getSamplingInterval();
    }

    public boolean isCallStackEnabled() {
        return SnapshotConfig2.callStackEnabled;
    }

    /**
     * Does nothing; engine state is cleared by resetState and clearSnapshots.
     */
    public void reset() {
    }

    public CallStackFilter getCallStackFilter() {
        return snapshotEngine.getCallStackHandler();
    }

    public HotspotSnapshotService getHotspotManager() {
        return hotspotManager;
    }

    /** The engine a snapshot is handed to once complete; null before the service started. */
    public SnapshotService5 getSnapshotEngine() {
        return snapshotEngine;
    }

    public void clearSnapshots() {
        snapshotEngine.clearSnapshots();
    }

    public boolean isSnapshotRequested(long bta_id) {
        // The engine decides from the given id alone whether a snapshot exists for it.
        return snapshotEngine.hasSnapshot(bta_id);
    }

    public void resetState() {
        snapshotEngine.resetState();
    }

    public static boolean isAsyncEnabled() {
        return asyncEnabled;
    }

    public static boolean isExitEnabled() {
        return exitEnabled;
    }

    public static int getExitLimit() {
        return exitLimit;
    }

    public static boolean isErrorCaptureEnabled() {
        return errorCapture;
    }

    public static boolean isNestedCaptureEnabled() {
        return nestedCapture;
    }

    public static boolean isSqlCaptureEnabled() {
        return sqlCapture;
    }

    public static boolean isPropagationEnabled() {
        return propagation;
    }

    public static int getMaxNesting() {
        return maxNesting;
    }

    public static void addChangeObserver(Observer observer) {
        // The observer is notified after configure and after each accepted property change.
        changeNotifier.addObserver(observer);
    }

    public static void removeChangeObserver(Observer observer) {
        changeNotifier.deleteObserver(observer);
    }

    public void addSnapshotConfig(SnapshotConfig config) {
        snapshotEngine.addHandler(config);
    }

    public void removeSnapshotConfig(SnapshotConfig config) {
        snapshotEngine.removeHandler(config);
    }

    public static int getMaxArgs() {
        return maxArgs;
    }

    public static int getMaxReturn() {
        return maxReturn;
    }

    public static int getMaxThrowable() {
        return maxThrowable;
    }

    public synchronized void update(Observable arg0, Object arg) {
        // Only a Boolean argument has any effect. true lifts the limits and returns when
        // AgentFlags.stateIc is 0; false puts back the held values. start calls this with a null
        // Observable when dev mode is already on.
        if (arg instanceof Boolean) {
            boolean flag = ((Boolean) arg).booleanValue();
            log.info(String.format(strings[16], Boolean.toString(flag)));
            if (flag) {
                applyUnlimitedLimits();
                if (AgentFlags.stateIc == 0) {
                    return;
                }
            }
            restoreOverrides();
        }
    }

    /**
     * Non-null only between applyUnlimitedLimits and restoreOverrides; servicePropertyChanged
     * checks it to decide where a new limit goes.
     */
    private volatile ConfigOverrides overrides;

    private void createOverrides() {
        overrides = new ConfigOverrides();
    }

    // Lifts all snapshot limits; the previous values are kept in the overrides holder.
    private void applyUnlimitedLimits() {
        // The holder is created before any field changes, so it is built while the configured
        // values are still live.
        createOverrides();
        maxCallStacks = Integer.MAX_VALUE;
        // New counter objects replace the old ones, so code that kept the previous counters still
        // sees their old bounds.
        callStackBuffer = new BoundedCounter(Integer.MAX_VALUE);
        pendingBuffer = new BoundedCounter(Integer.MAX_VALUE);
        stackDepth = Integer.MAX_VALUE;
        maxExitCalls = Integer.MAX_VALUE;
        maxSnapshots = Integer.MAX_VALUE;
        // Set to Integer.MIN_VALUE rather than the maximum, and getSamplingInterval returns that
        // value while dev mode is on.
        SnapshotConfig2.exitCallTime = Integer.MIN_VALUE;
        spanLimit = Integer.MAX_VALUE;
        spanWindow = Integer.MAX_VALUE;
        spanMax = Integer.MAX_VALUE;
        spanTimeout = Integer.MAX_VALUE;
        // Tracing is switched on along with the lifted limits.
        traceEnabled = true;
    }

    private void restoreOverrides() {
        // Does nothing when no holder exists; clearing the field afterwards makes a second call a
        // no-op and sends listener writes back to the live fields.
        if (overrides != null) {
            overrides.restore();
            overrides = null;
        }
    }

    public static boolean isHotspotActive() {
        return hotspotActive;
    }

    public static int getPollInterval() {
        return pollInterval;
    }

    public static boolean isPersistEnabled() {
        return persistEnabled;
    }

    public static boolean isDetectorEnabled() {
        return detectorEnabled;
    }

    public static int getDetectorCount() {
        return detectorCount;
    }

    public static DetailProvider getDetailProvider() {
        return detailProvider;
    }

    public static long getTimeout() {
        return timeout;
    }

    // Reverses the single-character scrambling applied to string constants.
    private static char[] toScrambledChars(String str) {
        // toCharArray returns a new array, so decodeString can change it in place.
        char[] s = str.toCharArray();

        // Only an input of exactly one character is changed, by an XOR with 0x45; empty and longer
        // inputs come back unchanged.
        if (s.length == 1) {
            s[0] = (char) (s[0] ^ 0x45);
        }

        return s;
    }

    // Decodes a string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        // The position modulo 5 picks which of five values each character is XORed with: positions
        // 0 and 5 use 40, position 7 uses 59, and position 9 falls to the default 69.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 40);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 125);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 59);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 70);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 69);
            }
        }
        // Interning makes equal results share one String object, although the key matching in this
        // class uses equals and does not depend on that.
        return new String(chars).intern();
    }
}
