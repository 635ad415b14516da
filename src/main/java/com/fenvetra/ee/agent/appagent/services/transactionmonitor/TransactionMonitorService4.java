/*
 * Runs transaction monitoring as a kernel service around one shared static TransactionMonitor. The
 * constructor wires the entry-point delegates and backend configurables into that monitor.
 * setServiceContext initializes the monitor, configure copies properties into static volatile
 * settings and registers change listeners, start builds the config change handler and exit call
 * dispatcher, and allServicesStarted loads the transaction XML, starts every delegate and installs
 * the metric record and agent API. The kernel must call these in that order, because each step
 * reads fields the one before it set. Afterwards servicePropertyChanged updates single settings,
 * and hotDisable and hotEnable switch every component held in serviceHub.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.AgentConfigApplier;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.ConfigDataChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.ServiceChannelLoader;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentXmlConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentDisabledHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisabledTransactionAgentApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TracingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinitionLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallDispatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigChangeHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigElementWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRuleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.ConfigPojo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointSettings;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BackendTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.EntryPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

public class TransactionMonitorService4 implements MonitorService, ServicePropertyListener, ConfigListener, ConfigDataChangeListener {
    static Logger logger;
    /**
     * One slot per EntryPointTypes value, indexed by EnumUtil.ordinal as in getEntryPointDelegate.
     * The array is handed to TransactionMonitorSetup2.registerInterceptors in the constructor,
     * slots can stay null, and every loop here skips null slots.
     */
    public static final EntryPointDelegate[] entryPointDelegates = new EntryPointDelegate[EntryPointTypes.count()];
    /**
     * One slot per BackendTypes value, shared with transactionMonitor by the constructor. Null
     * slots are skipped wherever the array is configured or started.
     */
    public static final BackendConfigurable[] backendConfigurables = new BackendConfigurable[BackendTypes.count()];
    /**
     * Configurables looked up by string key. Every entry is started in loadAndStartConfig, but
     * unlike the array it is never passed through initInterceptors.
     */
    public static final ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap = new ConcurrentKeyedMap();
    /**
     * Assigned once in the static block by createTransactionMonitor and shared by every instance
     * and every static getter of this class.
     */
    static final TransactionMonitor transactionMonitor;
    ServiceContext2 serviceContext;
    ConfigData configData;
    String defaultConfigPath;
    private static ConfigChangeHandler configChangeHandler;
    private static ExitCallDispatcher exitCallDispatcher;
    InstrumentationContext instrumentationContext;
    private boolean setupEnabled;
    static TransactionAgentApi transactionAgentApi;
    /**
     * Holds the parts that hotDisable and hotEnable switch together: the monitor, the agent API
     * chosen by initAgentApi, the error processor's safety guard and the
     * TransactionMonitorService8 checks added in start.
     */
    final LifecycleHub serviceHub = new LifecycleHub();
    private final TransactionMonitorSetup2 setup;
    private final EumRuleManager eumRuleManager;
    private final TransactionMonitorConfig monitorConfig;
    /**
     * Stays -1 until updateFromRequest stores the controller's timestamp; applyLastModified copies
     * it onto outgoing requests.
     */
    private long lastModificationTimestamp = -1L;
    static QueuedMetricRecord queuedMetricRecord;
    static AsyncTransactionConfigManager asyncConfigManager;
    static RequestContext instrumentationCoordinator;
    public static volatile boolean monitoringEnabled = true;
    public static volatile boolean debugEnabled = true;
    public static volatile boolean labelsEnabled = true;
    public static volatile boolean useMatchMap;
    /**
     * Indexed by the ordinal of TransactionExitPointType. applyExitPoints replaces the whole array
     * instead of changing elements, so a reader sees either the old flags or the new ones, never a
     * half-filled array.
     */
    public static volatile boolean[] exitPointEnabled = new boolean[EnumUtil.count(TransactionExitPointType.class)];
    public static volatile boolean trackAsync = true;
    /** Transactions are keyed by the records the transaction registry makes for them, the only keys it keeps. */
    public static volatile boolean recordsEnabled = true;
    /**
     * pathPrefix and headerName are remembered here so that initMetricRecords can replay them into
     * a freshly created metric record.
     */
    private String pathPrefix;
    private String headerName;
    private static volatile boolean reportingEnabled = true;
    private static volatile String excludedPath;
    private static volatile boolean excludeReplicas = false;
    private static volatile boolean disableEnvironmentCheck;
    private static volatile boolean developmentMode = false;
    private static volatile boolean developmentInstrumentation = false;
    /**
     * The initial numeric values below hold until a property replaces them, because configure and
     * servicePropertyChanged pass the current value as the parse fallback.
     */
    private static volatile int slowThreshold = 500;
    private static volatile int stallThreshold = 50;
    private static volatile boolean crossAppCorrelationEnabled;
    private static volatile boolean extraDataEnabled;
    private static volatile boolean customExitEnabled = false;
    private static volatile int maxStackDepth = 100;
    private static volatile int maxDiagnostics = 50;
    private static volatile int bufferSize = 500;
    private static volatile int queueSize = 200;
    private static volatile int flushInterval = 500;
    private static volatile IConfigurationChannel configurationChannel;
    private static volatile boolean monitoringDisabled;
    private static volatile boolean detailMode;
    private static volatile TransactionCounters transactionCounters;
    /**
     * Both clocks start at 300 and 60; configure and servicePropertyChanged overwrite their
     * values, and getShortClockMillis and getLongClockMillis read them back.
     */
    private static final ClockSource shortClock = new ClockSource(300L);
    private static final ClockSource longClock = new ClockSource(60L);
    private static volatile boolean fullTracing = false;
    private static volatile Map<String, String> propertyOverrides;
    /**
     * Observers added through addObserver are told about each ConfigChange in onConfigChanged.
     */
    private static final ChangeNotifier changeNotifier = new ChangeNotifier();
    private static AgentContext agentContext;
    /**
     * Filled once in the static block with 113 entries; property keys and log texts throughout the
     * class are read from it by index.
     */
    private static final String[] stringTable;
    static final String spareString;

    // Builds the decoded string table before the logger and the monitor are created
    static {
        String[] strings = new String[113];
        spareString = xorDecode(toXorChars(""));
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        strings[18] = xorDecode(toXorChars(""));
        strings[19] = xorDecode(toXorChars(""));
        strings[20] = xorDecode(toXorChars(""));
        strings[21] = xorDecode(toXorChars(""));
        strings[22] = xorDecode(toXorChars(""));
        strings[23] = xorDecode(toXorChars(""));
        strings[24] = xorDecode(toXorChars(""));
        strings[25] = xorDecode(toXorChars(""));
        strings[26] = xorDecode(toXorChars(""));
        strings[27] = xorDecode(toXorChars(""));
        strings[28] = xorDecode(toXorChars(""));
        strings[29] = xorDecode(toXorChars(""));
        strings[30] = xorDecode(toXorChars(""));
        strings[31] = xorDecode(toXorChars(""));
        strings[32] = xorDecode(toXorChars(""));
        strings[33] = xorDecode(toXorChars(""));
        strings[34] = xorDecode(toXorChars(""));
        strings[35] = xorDecode(toXorChars(""));
        strings[36] = xorDecode(toXorChars(""));
        strings[37] = xorDecode(toXorChars(""));
        strings[38] = xorDecode(toXorChars(""));
        strings[39] = xorDecode(toXorChars(""));
        strings[40] = xorDecode(toXorChars(""));
        strings[41] = xorDecode(toXorChars(""));
        strings[42] = xorDecode(toXorChars(""));
        strings[43] = xorDecode(toXorChars(""));
        strings[44] = xorDecode(toXorChars(""));
        strings[45] = xorDecode(toXorChars(""));
        strings[46] = xorDecode(toXorChars(""));
        strings[47] = xorDecode(toXorChars(""));
        strings[48] = xorDecode(toXorChars(""));
        strings[49] = xorDecode(toXorChars(""));
        strings[50] = xorDecode(toXorChars(""));
        strings[51] = xorDecode(toXorChars(""));
        strings[52] = xorDecode(toXorChars(""));
        strings[53] = xorDecode(toXorChars(""));
        strings[54] = xorDecode(toXorChars(""));
        strings[55] = xorDecode(toXorChars(""));
        strings[56] = xorDecode(toXorChars(""));
        strings[57] = xorDecode(toXorChars(""));
        strings[58] = xorDecode(toXorChars(""));
        strings[59] = xorDecode(toXorChars(""));
        strings[60] = xorDecode(toXorChars(""));
        strings[61] = xorDecode(toXorChars(""));
        strings[62] = xorDecode(toXorChars(""));
        strings[63] = xorDecode(toXorChars(""));
        strings[64] = xorDecode(toXorChars(""));
        strings[65] = xorDecode(toXorChars(""));
        strings[66] = xorDecode(toXorChars(""));
        strings[67] = xorDecode(toXorChars(""));
        strings[68] = xorDecode(toXorChars(""));
        strings[69] = xorDecode(toXorChars(""));
        strings[70] = xorDecode(toXorChars(""));
        strings[71] = xorDecode(toXorChars(""));
        strings[72] = xorDecode(toXorChars(""));
        strings[73] = xorDecode(toXorChars(""));
        strings[74] = xorDecode(toXorChars(""));
        strings[75] = xorDecode(toXorChars(""));
        strings[76] = xorDecode(toXorChars(""));
        strings[77] = xorDecode(toXorChars(""));
        strings[78] = xorDecode(toXorChars(""));
        strings[79] = xorDecode(toXorChars(""));
        strings[80] = xorDecode(toXorChars(""));
        strings[81] = xorDecode(toXorChars(""));
        strings[82] = xorDecode(toXorChars(""));
        strings[83] = xorDecode(toXorChars(""));
        strings[84] = xorDecode(toXorChars(""));
        strings[85] = xorDecode(toXorChars(""));
        strings[86] = xorDecode(toXorChars(""));
        strings[87] = xorDecode(toXorChars(""));
        strings[88] = xorDecode(toXorChars(""));
        strings[89] = xorDecode(toXorChars(""));
        strings[90] = xorDecode(toXorChars(""));
        strings[91] = xorDecode(toXorChars(""));
        strings[92] = xorDecode(toXorChars(""));
        strings[93] = xorDecode(toXorChars(""));
        strings[94] = xorDecode(toXorChars(""));
        strings[95] = xorDecode(toXorChars(""));
        strings[96] = xorDecode(toXorChars(""));
        strings[97] = xorDecode(toXorChars(""));
        strings[98] = xorDecode(toXorChars(""));
        strings[99] = xorDecode(toXorChars(""));
        strings[100] = xorDecode(toXorChars(""));
        strings[101] = xorDecode(toXorChars(""));
        strings[102] = xorDecode(toXorChars(""));
        strings[103] = xorDecode(toXorChars(""));
        strings[104] = xorDecode(toXorChars(""));
        strings[105] = xorDecode(toXorChars(""));
        strings[106] = xorDecode(toXorChars(""));
        strings[107] = xorDecode(toXorChars(""));
        strings[108] = xorDecode(toXorChars(""));
        strings[109] = xorDecode(toXorChars(""));
        strings[110] = xorDecode(toXorChars(""));
        strings[111] = xorDecode(toXorChars(""));
        strings[112] = xorDecode(toXorChars(""));
        // The table must be published before createTransactionMonitor runs, since that method
        // reads entries 109 to 111.
        stringTable = strings;
        // The logger is created before the monitor because createTransactionMonitor logs through
        // it when the reflective load fails.
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        transactionMonitor = createTransactionMonitor();
    }

    /**
     * Lets a system property, whose key is stringTable[111], name a TransactionMonitor subclass.
     * That class is loaded relative to this class, initialized and instantiated reflectively. Any
     * Exception, such as a missing class, a failing constructor or a ClassCastException from the
     * wrong type, is logged with the class name and ends in a plain TransactionMonitor. An Error
     * is not caught.
     */
    private static TransactionMonitor createTransactionMonitor() {
        String className = SystemProperties.getProperty(stringTable[111]);
        if (className != null) {
            try {
                return (TransactionMonitor) ReflectionUtil.newInstance(ReflectionUtil.loadClass(className, true, TransactionMonitorService4.class));
            }
            catch (Exception exx) {
                logger.error(stringTable[110] + className + stringTable[109], exx);
            }
        }
        return new TransactionMonitor();
    }

    public static AgentContext getAgentContext() {
        return agentContext;
    }

    public static void setAgentContext(AgentContext agentContext2) {
        TransactionMonitorService4.agentContext = agentContext2;
    }

    /**
     * Each construction registers into the same static arrays and map, then hands them to the
     * shared monitor and adds the monitor to this instance's serviceHub.
     */
    public TransactionMonitorService4() {
        TransactionMonitorSetup2.registerInterceptors(entryPointDelegates, backendConfigurables, backendConfigurableMap, transactionMonitor);
        transactionMonitor.setBackendConfigurables(backendConfigurables);
        transactionMonitor.setBackendConfigurableMap(backendConfigurableMap);
        this.serviceHub.add(transactionMonitor);
        this.setup = new TransactionMonitorSetup2(this);
        this.eumRuleManager = new EumRuleManager();
        this.monitorConfig = new TransactionMonitorConfig();
    }

    @Override
    public String getName() {
        return stringTable[41];
    }

    @Override
    public void setServiceContext(ServiceContext2 serviceContext) {
        // Stores the context and caches the AgentContext singleton in the static agentContext that
        // getAgentContext returns. The monitor is then initialized with kernel services looked up
        // from the context. The local instrumentationContext shadows the field, so the field stays
        // null until start() assigns it.
        this.serviceContext = serviceContext;
        agentContext = AgentContext.getInstance();
        CommonServices commonServices = ((KernelServiceContext) serviceContext).getCommonServicesProvider().get();
        SnapshotService snapshotService = (SnapshotService) serviceContext.getService(SnapshotService.class);
        InstrumentationContext instrumentationContext = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        transactionMonitor.initialize(serviceContext, agentContext, commonServices, snapshotService, serviceContext.getKernel().getConfigManager(), instrumentationContext, serviceContext.getRuntime());
        // Runs after the monitor is initialized and receives the same InstrumentationContext that
        // was passed to it.
        this.setup.initInstrumenters(instrumentationContext);
    }

    @Override
    public void configure(ConfigData configData) throws ConfigurationException {
        int n = AgentFlags.stateCounter;
        this.configData = configData;
        // The monitor sees the full ConfigData before any of the service's own properties are
        // read.
        transactionMonitor.configure(configData);
        // Defaults to false and decides later, in start, whether setup.startResourceIo runs.
        this.setupEnabled = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[42]), false);
        // The property at stringTable[62] enables or disables the agent held by
        // AgentConfigApplier, defaulting to true; the same key is handled again at runtime through
        // switchMode.
        AgentConfigApplier.getAgent().setEnabled(StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[62]), true));
        logger.info(stringTable[51] + monitoringEnabled);
        trackAsync = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[52]), true);
        logger.info(stringTable[43] + trackAsync);
        reportingEnabled = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[29]), true);
        logger.info(stringTable[65] + reportingEnabled);
        excludedPath = (String) configData.getProperties().get(stringTable[58]);
        logger.info(stringTable[59] + excludedPath);
        excludeReplicas = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[9]), false);
        logger.info(TransactionMonitorService4.stringTable[11] + excludeReplicas);
        disableEnvironmentCheck = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[54]), false);
        logger.info(stringTable[27] + Boolean.toString(disableEnvironmentCheck));
        // The current value is the fallback, so when the fallback applies a repeated configure
        // keeps the last value; the first time that is the initial 500.
        slowThreshold = StringUtils.parseInt((String) configData.getProperties().get(TransactionMonitorService4.stringTable[24]), slowThreshold);
        logger.info(stringTable[25] + Integer.toString(slowThreshold));
        stallThreshold = StringUtils.parseInt((String) configData.getProperties().get(TransactionMonitorService4.stringTable[32]), stallThreshold);
        logger.info(TransactionMonitorService4.stringTable[10] + Integer.toString(stallThreshold));
        crossAppCorrelationEnabled = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[56]), true);
        logger.info(TransactionMonitorService4.stringTable[20] + crossAppCorrelationEnabled);
        extraDataEnabled = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[35]), false);
        logger.info(TransactionMonitorService4.stringTable[55] + extraDataEnabled);
        maxStackDepth = StringUtils.parseInt((String) configData.getProperties().get(TransactionMonitorService4.stringTable[47]), maxStackDepth);
        logger.info(TransactionMonitorService4.stringTable[49] + Integer.toString(maxStackDepth));
        maxDiagnostics = StringUtils.parseInt((String) configData.getProperties().get(TransactionMonitorService4.stringTable[34]), maxDiagnostics);
        logger.info(TransactionMonitorService4.stringTable[61] + Integer.toString(maxDiagnostics));
        bufferSize = StringUtils.parseInt((String) configData.getProperties().get(TransactionMonitorService4.stringTable[19]), bufferSize);
        logger.info(TransactionMonitorService4.stringTable[38] + Integer.toString(bufferSize));
        queueSize = StringUtils.parseInt((String) configData.getProperties().get(TransactionMonitorService4.stringTable[23]), queueSize);
        logger.info(TransactionMonitorService4.stringTable[53] + Integer.toString(queueSize));
        flushInterval = StringUtils.parseInt((String) configData.getProperties().get(TransactionMonitorService4.stringTable[21]), flushInterval);
        logger.info(TransactionMonitorService4.stringTable[46] + Integer.toString(flushInterval));
        monitoringDisabled = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[30]), false);
        logger.info(TransactionMonitorService4.stringTable[48] + monitoringDisabled);
        detailMode = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[13]), false);
        logger.info(TransactionMonitorService4.stringTable[17] + detailMode);
        // Counters are only created in allServicesStarted, so on the first configure this is null
        // and allServicesStarted applies detailMode itself.
        if (transactionCounters != null) {
            transactionCounters.setDetailMode(detailMode);
        }
        // The clock's present value is the fallback, so when the fallback applies the initial 300
        // stays.
        long shortClockMillis = StringUtils.parseLong((String) configData.getProperties().get(TransactionMonitorService4.stringTable[39]), shortClock.getValue());
        shortClock.setValue(shortClockMillis);
        logger.info(TransactionMonitorService4.stringTable[37] + Long.toString(shortClockMillis));
        long longClockMillis = StringUtils.parseLong((String) configData.getProperties().get(TransactionMonitorService4.stringTable[18]), longClock.getValue());
        longClock.setValue(longClockMillis);
        logger.info(TransactionMonitorService4.stringTable[60] + Long.toString(longClockMillis));
        fullTracing = StringUtils.parseBoolean((String) configData.getProperties().get(TransactionMonitorService4.stringTable[26]), false);
        logger.info(TransactionMonitorService4.stringTable[44] + Boolean.toString(fullTracing));
        // The agent API must exist before initInterceptors, which calls configure on it.
        this.initAgentApi();
        // Registered under stringTable[41], the same name getName returns, so config data changes
        // for this service reach onConfigChanged.
        this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(stringTable[41], this);
        TransactionDefinitionLoader transactionDefinitionLoader = new TransactionDefinitionLoader(configData.getConfig());
        // Each key in this array is registered for this service, so a change to it is delivered to
        // servicePropertyChanged with the key and its new value.
        this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(this.getName(), new String[]{TransactionMonitorService4.stringTable[5], TransactionMonitorService4.stringTable[15], TransactionMonitorService4.stringTable[28], TransactionMonitorService4.stringTable[62], TransactionMonitorService4.stringTable[36], TransactionMonitorService4.stringTable[31], TransactionMonitorService4.stringTable[16], TransactionMonitorService4.stringTable[52], TransactionMonitorService4.stringTable[29], TransactionMonitorService4.stringTable[58], TransactionMonitorService4.stringTable[9], TransactionMonitorService4.stringTable[54], TransactionMonitorService4.stringTable[64], TransactionMonitorService4.stringTable[24], TransactionMonitorService4.stringTable[14], TransactionMonitorService4.stringTable[33], TransactionMonitorService4.stringTable[57], TransactionMonitorService4.stringTable[45], TransactionMonitorService4.stringTable[50], TransactionMonitorService4.stringTable[63], TransactionMonitorService4.stringTable[32], TransactionMonitorService4.stringTable[56], TransactionMonitorService4.stringTable[12], TransactionMonitorService4.stringTable[22], TransactionMonitorService4.stringTable[47], TransactionMonitorService4.stringTable[34], TransactionMonitorService4.stringTable[40], TransactionMonitorService4.stringTable[19], TransactionMonitorService4.stringTable[23], TransactionMonitorService4.stringTable[21], TransactionMonitorService4.stringTable[39], TransactionMonitorService4.stringTable[18]}, this);
        // The definition loader is built from the config object of the ConfigData just received
        // and is registered for agent XML changes before this service itself.
        this.serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(this.getName(), transactionDefinitionLoader);
        this.serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(this.getName(), this);
        this.eumRuleManager.onPrepare(configData);
        this.monitorConfig.configure(configData);
        // Runs last because it relies on the EUM rules prepared at 359 and the agent API from 353.
        this.initInterceptors();
        if (n != 0) {
            AgentFlags.stateFlag = !AgentFlags.stateFlag;
        }
    }

    /**
     * Picks the real or the disabled agent API from monitoringEnabled. The enabled branch keeps
     * its TransactionAgent only when AgentFlags.stateCounter is 0; otherwise control falls through
     * and the disabled API replaces it. In every path only the object finally stored in
     * transactionAgentApi is added to serviceHub.
     */
    private void initAgentApi() {
        if (monitoringEnabled) {
            transactionAgentApi = new TransactionAgent(this.serviceContext.getKernel().getConfigManager(), this.serviceContext.getRuntime(), this.configData, transactionMonitor);
            logger.info(stringTable[66]);
            if (AgentFlags.stateCounter == 0) {
                this.serviceHub.add(transactionAgentApi);
                return;
            }
        }
        transactionAgentApi = new DisabledTransactionAgentApi(this.serviceContext.getKernel().getConfigManager(), this.serviceContext.getRuntime(), this.configData, transactionMonitor);
        logger.info(stringTable[67]);
        this.serviceHub.add(transactionAgentApi);
    }

    /**
     * Passes the same configData and config manager to each non-null entry-point delegate and then
     * to each non-null backend configurable, then to the EUM rules and the agent API. A loop stops
     * after its first slot when AgentFlags.stateCounter was nonzero on entry.
     */
    private void initInterceptors() {
        int n = AgentFlags.stateCounter;
        IConfigManager configManager = this.serviceContext.getKernel().getConfigManager();
        EntryPointDelegate[] delegates = entryPointDelegates;
        int count = delegates.length;
        int index = 0;
        while (index < count) {
            EntryPointDelegate entryPointDelegate = delegates[index];
            if (entryPointDelegate != null) {
                entryPointDelegate.configure(this.configData, configManager);
            }
            ++index;
            if (n != 0) break;
        }
        BackendConfigurable[] configurables = backendConfigurables;
        count = configurables.length;
        index = 0;
        while (index < count) {
            BackendConfigurable configurable = configurables[index];
            if (configurable != null) {
                configurable.init(this.configData, configManager);
            }
            ++index;
            if (n != 0) break;
        }
        this.eumRuleManager.onConfigure(this.configData, configManager);
        this.monitorConfig.logConfig();
        // transactionAgentApi is non-null here only because configure called initAgentApi first.
        transactionAgentApi.configure(this.configData, configManager);
    }

    @Override
    public void start() throws StartException {
        int n = AgentFlags.stateCounter;
        // This is where the instrumentationContext field is first set; every later lifecycle step
        // reads it.
        this.instrumentationContext = (InstrumentationContext) this.serviceContext.getService(InstrumentationContext.class);
        // Resolves the install path before allServicesStarted calls loadConfigDocument, which
        // reads it through getInstallPath.
        TransactionMonitorSetup2.resolveInstallPath(this);
        // Built with the entry-point delegates and its own ConfigPojo and CustomExitPointRegistry;
        // allServicesStarted later calls start on it, so that call fails if start() never ran.
        configChangeHandler = new ConfigChangeHandler(this, this.instrumentationContext, entryPointDelegates, new ConfigPojo(this.instrumentationContext), new CustomExitPointRegistry(this.instrumentationContext, this.serviceContext));
        // The dispatcher wraps the registry that already lives in the monitor's exit call
        // configuration, so both see the same exit call entries.
        ExitCallRegistry exitCallRegistry = transactionMonitor.getBusinessTransactionRegistry().getExitCallConfig().getRegistry();
        transactionMonitor.observeLimit(AgentContext.kernelMetrics());
        exitCallDispatcher = new ExitCallDispatcher(exitCallRegistry);
        // Both objects are registered as config data listeners under their own names,
        // stringTable[107] and stringTable[106].
        this.registerService(stringTable[107], configChangeHandler);
        this.registerService(stringTable[106], exitCallDispatcher);
        this.serviceHub.add(transactionMonitor.getErrorProcessor().getSafetyGuard());
        new com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.GuidMonitorInstrumenter(this.instrumentationContext).start();
        // the stall and slow transaction checks; their refresh interval is set once configured
        this.serviceHub.add(new TransactionMonitorService8(this.serviceContext.getRuntime(), 0, agentContext.getThresholdEvaluator(),
                this.serviceContext.getKernel().getConfigManager(), (SnapshotService) this.serviceContext.getService(SnapshotService.class),
                ((KernelServiceContext) this.serviceContext).getCommonServicesProvider().get()));
        // Controlled by the property read into setupEnabled in configure; default off.
        if (this.setupEnabled) {
            this.setup.startResourceIo();
        }
        // The agent API starts last, once handler, dispatcher and instrumenters are in place.
        transactionAgentApi.start(this.instrumentationContext);
        if (AgentFlags.stateFlag) {
            AgentFlags.stateCounter = ++n;
        }
    }

    @Override
    public void registerService(String svcname, ConfigDataChangeListener listener) {
        // Forwards to the kernel config manager, so the listener receives config data changes
        // addressed to svcname.
        this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(svcname, listener);
    }

    /** Before the controller's transaction XML is applied, the default configuration path is found again. */
    public void prepareXmlConfig() {
        TransactionMonitorSetup2.resolveInstallPath(this);
    }

    public String getInstallPath() {
        // The path is the one resolveInstallPath produced in start or prepareXmlConfig;
        // loadConfigDocument checks whether a file exists there.
        return TransactionMonitorSetup2.getInstallPath(this);
    }

    @Override
    public void stop() throws StopException {
        throw new UnsupportedOperationException();
    }

    public static EntryPointDelegate getEntryPointDelegate(TransactionEntryPointType entryPointType) {
        // Indexes by the enum ordinal and returns null when no delegate was registered for that
        // type.
        return entryPointDelegates[EnumUtil.ordinal(entryPointType)];
    }

    public static TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    /**
     * getMonitor, current and getTransactionMonitor all return the same static monitor.
     */
    public static TransactionMonitor getMonitor() {
        return transactionMonitor;
    }

    public static TransactionMonitor current() {
        return transactionMonitor;
    }

    /**
     * getInstance and getContext ask AgentContext.getInstance() each time, while getAgentContext
     * returns the copy stored by setServiceContext or setAgentContext.
     */
    public static AgentContext getInstance() {
        return AgentContext.getInstance();
    }

    public static AgentContext getContext() {
        return AgentContext.getInstance();
    }

    public static ITransactionDemarcator getTransactionDemarcator() {
        // The returned object is replaced by switchAgentApi when the monitoring mode flips, so
        // callers should fetch it again rather than keep it.
        return transactionAgentApi;
    }

    public static TransactionRegistry getTransactionRegistry() {
        // Throws NullPointerException when called before configure has created the agent API.
        return transactionAgentApi.getTransactionRegistry();
    }

    /** Whether the named exit call mapping sent by calling tiers is read. */
    public static volatile boolean featureEnabled;
    private static volatile boolean earlyExclusionEnabled;
    private static final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionTracker transactionTracker =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionTracker();

    /** @return true when the exclude rules are checked before the custom match points */
    public static boolean isEarlyExclusionEnabled() {
        return earlyExclusionEnabled;
    }

    public static void setEarlyExclusionEnabled(boolean enabled) {
        earlyExclusionEnabled = enabled;
    }

    public static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionTracker getTransactionTracker() {
        return transactionTracker;
    }

    public static String getComponentIdString() {
        // These four getters read the monitor's configuration channel on every call and keep
        // nothing here.
        return transactionMonitor.getConfigurationChannel().getComponentIDString();
    }

    public static String getServerId() {
        return transactionMonitor.getConfigurationChannel().getServerID();
    }

    public static long getComponentId() {
        return transactionMonitor.getConfigurationChannel().getComponentID();
    }

    public static long getNodeId() {
        return transactionMonitor.getConfigurationChannel().getNodeID();
    }

    public static ConfigChangeHandler getConfigService() {
        // Both return null until start() has created the handler.
        return getConfigChangeHandler();
    }

    public static ConfigChangeHandler getConfigChangeHandler() {
        return configChangeHandler;
    }

    @Override
    public void allServicesStarted() {
        // An uninitialized configuration channel is only logged; startup continues regardless.
        if (!transactionMonitor.getConfigurationChannel().isInitialized()) {
            logger.info(stringTable[70]);
        }
        // Order matters: XML definitions and delegates come first, then service channels, then the
        // handler created in start, and then reconfigureMonitors chooses the metric record and
        // agent API for the current mode.
        this.loadAndStartConfig();
        this.loadServiceChannels();
        configChangeHandler.start();
        this.reconfigureMonitors();
        // A new RequestContext replaces any earlier one each time this runs, configured from the
        // current data before it starts.
        instrumentationCoordinator = new RequestContext();
        instrumentationCoordinator.onConfigChanged(this.configData, this.serviceContext.getKernel().getConfigManager());
        instrumentationCoordinator.start(this.instrumentationContext, monitoringEnabled);
        // Counters are created only here and only when monitoringDisabled is false; configure and
        // servicePropertyChanged null-check them for that reason.
        if (!monitoringDisabled) {
            transactionCounters = new TransactionMonitorInfoProvider(logger, transactionMonitor);
            transactionCounters.setDetailMode(detailMode);
        }
        // Resuming the stats reporter is the final step, after every component above is set up.
        transactionMonitor.getStatsReporter().resume();
    }

    /**
     * Logs the mode, then rebuilds the metric record before switching the agent API, so both
     * follow the same monitoringEnabled value.
     */
    void reconfigureMonitors() {
        TransactionMonitorService4.logger.info(stringTable[108] + monitoringEnabled);
        this.initMetricRecords();
        this.switchAgentApi();
    }

    /**
     * Acts only on a mismatch: monitoringEnabled true while a DisabledTransactionAgentApi is
     * installed, or false while a TransactionAgent is. For example, with the flag true and the
     * disabled API in place, its transaction and pending counts are read, it is shut down, and a
     * TransactionAgent starts from those counts. When the mode and the type already match, nothing
     * changes.
     */
    void switchAgentApi() {
        try {
            boolean activate = monitoringEnabled;
            if (activate && transactionAgentApi instanceof DisabledTransactionAgentApi || !activate && transactionAgentApi instanceof TransactionAgent) {
                int txnCount = transactionAgentApi.getTransactionCount();
                int exitCallCount = transactionAgentApi.getPendingCount();
                transactionAgentApi.shutdown();
                if (activate) {
                    transactionAgentApi = new TransactionAgent(this.serviceContext.getKernel().getConfigManager(), this.serviceContext.getRuntime(), txnCount, exitCallCount, transactionMonitor);
                    // When AgentFlags.stateCounter is 0 the new TransactionAgent stays; otherwise,
                    // as on the deactivating path, the disabled API below is stored.
                    logger.info(stringTable[8]);
                    if (AgentFlags.stateCounter == 0) {
                        return;
                    }
                }
                transactionAgentApi = new DisabledTransactionAgentApi(this.serviceContext.getKernel().getConfigManager(), this.serviceContext.getRuntime(), this.instrumentationContext, txnCount, exitCallCount, transactionMonitor);
                logger.info(stringTable[6]);
            }
        }
        catch (Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.error(stringTable[7], t);
            }
        }
    }

    /**
     * Builds a new metric record for the current mode. TransactionMonitorService5 is started with
     * true and paired with a new AsyncTransactionConfigManager on the channel; when monitoring is
     * off, MetricRecordFallback is started with false. Each record is configured, prepared and
     * started before it is published in queuedMetricRecord.
     */
    void initMetricRecords() {
        QueuedMetricRecord queuedMetricRecord2;
        select:
        {
            if (monitoringEnabled) {
                queuedMetricRecord2 = new TransactionMonitorService5();
                queuedMetricRecord2.configure(this.configData, this.serviceContext.getKernel().getConfigManager());
                queuedMetricRecord2.prepare(this.configData);
                queuedMetricRecord2.start(this.instrumentationContext, true);
                queuedMetricRecord = queuedMetricRecord2;
                AsyncTransactionConfigManager asyncManager = new AsyncTransactionConfigManager(getTransactionMonitor().getConfigurationChannel());
                asyncManager.initialize(this.configData, this.serviceContext.getKernel().getConfigManager(), this.instrumentationContext);
                asyncConfigManager = asyncManager;
                logger.info(stringTable[69]);
                // Leaves the labelled block, skipping the fallback, only when
                // AgentFlags.stateCounter is 0.
                if (AgentFlags.stateCounter == 0) {
                    break select;
                }
            }
            queuedMetricRecord2 = new MetricRecordFallback();
            queuedMetricRecord2.configure(this.configData, this.serviceContext.getKernel().getConfigManager());
            queuedMetricRecord2.prepare(this.configData);
            queuedMetricRecord2.start(this.instrumentationContext, false);
            queuedMetricRecord = queuedMetricRecord2;
            logger.info(stringTable[68]);
        }
        queuedMetricRecord2 = queuedMetricRecord;
        if (null != queuedMetricRecord2) {
            // The new record missed earlier property changes, so the remembered path prefix and
            // header name are replayed, and only when they are non-empty.
            if (StringUtils.isNotEmpty(this.pathPrefix)) {
                queuedMetricRecord2.propertyChanged(this.getName(), TransactionMonitorService4.stringTable[31], this.pathPrefix);
            }
            if (StringUtils.isNotEmpty(this.headerName)) {
                queuedMetricRecord2.propertyChanged(this.getName(), TransactionMonitorService4.stringTable[16], this.headerName);
            }
            // activate comes after the replay, so the record starts with both settings applied.
            queuedMetricRecord2.activate();
        }
    }

    boolean readStartFlag() {
        String enableTxn = (String) this.configData.getProperties().get(TransactionMonitorService4.stringTable[5]);
        // Boolean.parseBoolean yields true only for "true" in any case; null, an empty value or
        // anything else gives false.
        return Boolean.parseBoolean(enableTxn);
    }

    /**
     * In standalone kernel mode the built-in default XML source is parsed. Otherwise the file at
     * the install path is preferred when it exists, and defaultConfigPath is used when it does
     * not. Both parses use stringTable[73] and route parser messages to this logger.
     */
    private Document loadConfigDocument() throws ConfigException, IOException, SAXException, ParserConfigurationException {
        if (AgentKernel.getInstance().isStandaloneMode()) {
            return XmlUtil.parse(AgentXmlConfig.getDefaultSource());
        }
        Document retDocument = null;
        String configFileName = this.getInstallPath();
        File configFile = new File(configFileName);
        if (configFile.exists()) {
            logger.info(TransactionMonitorService4.stringTable[71]);
            retDocument = XmlUtil.parse(configFileName, TransactionMonitorService4.stringTable[73], new LoggerAdapter(logger));
            logger.info(TransactionMonitorService4.stringTable[74] + configFileName + "");
        } else {
            logger.info(TransactionMonitorService4.stringTable[72]);
            retDocument =
                    XmlUtil.parse(this.defaultConfigPath, TransactionMonitorService4.stringTable[73], new LoggerAdapter(logger));
            logger.info(TransactionMonitorService4.stringTable[74] + this.defaultConfigPath + "");
        }
        return retDocument;
    }

    private void loadAndStartConfig() {
        int n = AgentFlags.stateCounter;
        try {
            // The caller tolerates a null document; in that case no delegate is configured from
            // XML, but all of them are still started below.
            Document document = this.loadConfigDocument();
            if (null != document) {
                // Every non-null delegate receives the same wrapper around the document's root
                // element.
                ConfigElementWrapper parent = new ConfigElementWrapper(document.getDocumentElement());
                EntryPointDelegate[] delegates = entryPointDelegates;
                int count = delegates.length;
                int index = 0;
                while (index < count) {
                    EntryPointDelegate delegate = delegates[index];
                    if (delegate != null) {
                        delegate.configure(parent);
                    }
                    ++index;
                    if (n != 0) break;
                }
            }
        }
        catch (ConfigException cex) {
            // All three catches wrap the cause in a RuntimeException with the same message, so a
            // parse or configuration failure ends allServicesStarted before any delegate is
            // started.
            throw new RuntimeException(TransactionMonitorService4.stringTable[75], cex);
        }
        catch (TransactionMonitorException me) {
            throw new RuntimeException(TransactionMonitorService4.stringTable[75], me);
        }
        catch (Exception x) {
            throw new RuntimeException(TransactionMonitorService4.stringTable[75], x);
        }
        // Start order: entry-point delegates, array configurables, map configurables, then EUM
        // rules, monitorConfig and setup, all sharing one snapshot service.
        SnapshotService snapshotService = (SnapshotService) this.serviceContext.getService(SnapshotService.class);
        EntryPointDelegate[] delegates = entryPointDelegates;
        int count = delegates.length;
        int index = 0;
        while (index < count) {
            EntryPointDelegate delegate = delegates[index];
            if (delegate != null) {
                delegate.start(this.instrumentationContext, snapshotService);
            }
            ++index;
            if (n != 0) break;
        }
        BackendConfigurable[] configurables = backendConfigurables;
        count = configurables.length;
        index = 0;
        while (index < count) {
            BackendConfigurable configurable = configurables[index];
            if (configurable != null) {
                configurable.start(this.instrumentationContext, snapshotService);
            }
            ++index;
            if (n != 0) break;
        }
        Iterator keys = backendConfigurableMap.keys().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // The value taken from the map is used without a null check.
            BackendConfigurable configurable = (BackendConfigurable) backendConfigurableMap.get(key);
            configurable.start(this.instrumentationContext, snapshotService);
            if (n != 0) break;
        }
        this.eumRuleManager.initialize(this.instrumentationContext, snapshotService);
        this.monitorConfig.start(this.instrumentationContext);
        this.setup.start();
    }

    /**
     * The monitor is disabled first, then the serviceHub components, request counters, setup and
     * the disabled handler are reset, and finally the agent's config handler is stopped.
     */
    public void hotDisable() {
        transactionMonitor.disable();
        this.serviceHub.disableAll();
        RequestCounter.clearAll();
        TransactionMonitorSetup2.shutdownAll();
        AgentDisabledHandler.reset();
        AgentBootstrap.getAgent().stopConfigHandler();
        logger.info(stringTable[112]);
    }

    public void hotEnable() {
        // The hub is enabled before the monitor, the reverse of hotDisable's first two steps.
        // Request counters and the disabled handler are not restored here.
        this.serviceHub.enableAll();
        transactionMonitor.enable();
        AgentBootstrap.getAgent().startConfigHandler();
    }

    @Override
    public void servicePropertyChanged(String svcname, String propname, String propval) {
        // Compares propname with each registered key in turn. With AgentFlags.stateCounter 0 the
        // first matching branch returns, so one property is handled per call; a key that matches
        // nothing only produces the log line. Several branches skip empty values and keep the
        // current setting, while the others parse with the current value as fallback.
        int n = AgentFlags.stateCounter;
        logger.info(stringTable[98] + propname + stringTable[91] + propval);
        ServiceEndpointSettings endpointState = transactionMonitor.getServiceEndpointState();
        if (TransactionMonitorService4.stringTable[5].equals(propname)) {
            // Only stored into configData; readStartFlag reads it from there later.
            this.configData.getProperties().put(propname, propval);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[28].equals(propname)) {
            this.configData.getProperties().put(propname, propval);
            // On a restricted kernel the value is still stored, but the configured classes are not
            // bound.
            if (AgentKernel.getInstance().isRestricted()) return;
            this.setup.bindConfiguredClasses();
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[15].equals(propname)) {
            // The value is split into class names, and the tracing interceptor inspects the
            // matching classes through the instrumentation context.
            List<String> classNameList = StringUtils.splitToList(propval);
            TracingInterceptor.inspectMatchingClasses(this.instrumentationContext, classNameList);
            if (n == 0) return;
        }
        // In standalone kernel mode this key matches no branch here and only the opening log line
        // records it. An empty value logs a warning and leaves the mode as it was.
        if (TransactionMonitorService4.stringTable[62].equals(propname) && !AgentKernel.getInstance().isStandaloneMode()) {
            boolean locate;
            if (StringUtils.isEmpty(propval)) {
                logger.warn(stringTable[100]);
                if (n == 0) return;
            }
            logger.info(stringTable[81] + propval + stringTable[86]);
            // Falls back to the present monitoringEnabled, so when the fallback applies switchMode
            // is asked for the mode already in effect.
            locate = StringUtils.parseBoolean(propval, monitoringEnabled);
            this.switchMode(locate);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[36].equals(propname)) {
            // A whole new exitPointEnabled array is built from the list; see applyExitPoints.
            this.applyExitPoints(propval);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[31].equals(propname)) {
            // Remembered for initMetricRecords and forwarded to the current metric record when one
            // exists; the header name branch below does the same.
            this.pathPrefix = propval;
            QueuedMetricRecord fbmr = queuedMetricRecord;
            if (null != fbmr) {
                fbmr.propertyChanged(this.getName(), TransactionMonitorService4.stringTable[31], propval);
            }
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[16].equals(propname)) {
            this.headerName = propval;
            QueuedMetricRecord fbmr = queuedMetricRecord;
            if (null != fbmr) {
                fbmr.propertyChanged(this.getName(), TransactionMonitorService4.stringTable[16], propval);
            }
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[52].equals(propname)) {
            // trackAsync and reportingEnabled keep their current value when the fallback applies.
            trackAsync = StringUtils.parseBoolean(propval, trackAsync);
            logger.info(stringTable[105] + trackAsync);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[29].equals(propname)) {
            reportingEnabled = StringUtils.parseBoolean(propval, reportingEnabled);
            logger.info(stringTable[101] + reportingEnabled);
            if (n == 0) return;
        }
        // An empty value is ignored, so the previous excluded path stays in force.
        if (TransactionMonitorService4.stringTable[58].equals(propname) && StringUtils.isNotEmpty(propval)) {
            excludedPath = propval;
            logger.info(stringTable[88] + excludedPath);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[9].equals(propname) && StringUtils.isNotEmpty(propval)) {
            boolean replicaCheck = StringUtils.parseBoolean(propval, excludeReplicas);
            excludeReplicas = replicaCheck;
            logger.info(stringTable[95] + replicaCheck);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[54].equals(propname)) {
            disableEnvironmentCheck = StringUtils.parseBoolean(propval, disableEnvironmentCheck);
            logger.info(stringTable[90] + Boolean.toString(disableEnvironmentCheck));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[64].equals(propname) && StringUtils.isNotEmpty(propval)) {
            // applyDevelopmentMode ORs this flag with the controller's instrumentation level, so
            // development mode stays on while either of them is true.
            developmentMode = StringUtils.parseBoolean(propval, developmentMode);
            logger.info(stringTable[97] + developmentMode);
            this.applyDevelopmentMode();
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[24].equals(propname) && StringUtils.isNotEmpty(propval)) {
            slowThreshold = StringUtils.parseInt(propval, slowThreshold);
            logger.info(stringTable[85] + Integer.toString(slowThreshold));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[14].equals(propname)) {
            // The endpoint flags at keys 14, 57 and 50 fall back to their current values.
            endpointState.setDetectionEnabled(StringUtils.parseBoolean(propval, endpointState.isDetectionEnabled()));
            logger.info(stringTable[83] + endpointState.isDetectionEnabled());
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[33].equals(propname)) {
            endpointState.setEnabled(StringUtils.parseBoolean(propval, endpointState.isEnabled()));
            logger.info(stringTable[94] + endpointState.isEnabled());
            transactionMonitor.getServiceEndpointTracker().setEnabled(endpointState.isEnabled());
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[57].equals(propname)) {
            endpointState.setDiscoveryEnabled(StringUtils.parseBoolean(propval, endpointState.isDiscoveryEnabled()));
            logger.info(stringTable[84] + endpointState.isDiscoveryEnabled());
            if (n == 0) return;
        }
        // Unlike stringTable[33], this key falls back to true and does not update the service
        // endpoint tracker.
        if (TransactionMonitorService4.stringTable[45].equals(propname)) {
            endpointState.setEnabled(StringUtils.parseBoolean(propval, true));
            logger.info(stringTable[92] + endpointState.getStatus());
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[50].equals(propname)) {
            endpointState.setDetailEnabled(StringUtils.parseBoolean(propval, endpointState.isDetailEnabled()));
            logger.info(stringTable[82] + endpointState.isDetailEnabled());
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[63].equals(propname)) {
            // The value goes to the AgentKernel3 shared instance rather than a field here, with
            // 2000 as the fallback.
            AgentKernel3.getSharedInstance().setThreshold(StringUtils.parseInt(propval, 2000));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[32].equals(propname) && StringUtils.isNotEmpty(propval)) {
            stallThreshold = StringUtils.parseInt(propval, stallThreshold);
            logger.info(stringTable[104] + Integer.toString(stallThreshold));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[56].equals(propname)) {
            crossAppCorrelationEnabled = StringUtils.parseBoolean(propval, crossAppCorrelationEnabled);
            logger.info(stringTable[78] + crossAppCorrelationEnabled);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[12].equals(propname)) {
            customExitEnabled = StringUtils.parseBoolean(propval, customExitEnabled);
            logger.info(stringTable[87] + customExitEnabled);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[35].equals(propname)) {
            extraDataEnabled = StringUtils.parseBoolean(propval, extraDataEnabled);
            logger.info(stringTable[89] + extraDataEnabled);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[22].equals(propname)) {
            // debugEnabled is public and static; this branch is the only place in this class that
            // writes it.
            debugEnabled = StringUtils.parseBoolean(propval, debugEnabled);
            logger.info(stringTable[77] + debugEnabled);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[47].equals(propname) && StringUtils.isNotEmpty(propval)) {
            maxStackDepth = StringUtils.parseInt(propval, maxStackDepth);
            logger.info(stringTable[79] + Integer.toString(maxStackDepth));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[34].equals(propname) && StringUtils.isNotEmpty(propval)) {
            maxDiagnostics = StringUtils.parseInt(propval, maxDiagnostics);
            logger.info(stringTable[80] + Integer.toString(maxDiagnostics));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[19].equals(propname) && StringUtils.isNotEmpty(propval)) {
            bufferSize = StringUtils.parseInt(propval, bufferSize);
            logger.info(stringTable[93] + Integer.toString(bufferSize));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[23].equals(propname) && StringUtils.isNotEmpty(propval)) {
            queueSize = StringUtils.parseInt(propval, queueSize);
            logger.info(stringTable[103] + Integer.toString(queueSize));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[21].equals(propname) && StringUtils.isNotEmpty(propval)) {
            flushInterval = StringUtils.parseInt(propval, flushInterval);
            logger.info(stringTable[99] + Integer.toString(flushInterval));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[13].equals(propname)) {
            detailMode = StringUtils.parseBoolean(propval, detailMode);
            logger.info(stringTable[96] + detailMode);
            // Before allServicesStarted has created the counters, the method returns once
            // detailMode is stored, and allServicesStarted applies it when it creates them.
            if (transactionCounters == null) return;
            transactionCounters.setDetailMode(detailMode);
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[39].equals(propname) && StringUtils.isNotEmpty(propval)) {
            // Both clocks use their own present value as the fallback; the long clock branch at
            // the end needs no return.
            long shortClockMillis = StringUtils.parseLong(propval, shortClock.getValue());
            shortClock.setValue(shortClockMillis);
            logger.info(stringTable[76] + Long.toString(shortClockMillis));
            if (n == 0) return;
        }
        if (TransactionMonitorService4.stringTable[18].equals(propname) && StringUtils.isNotEmpty(propval)) {
            long longClockMillis = StringUtils.parseLong(propval, longClock.getValue());
            longClock.setValue(longClockMillis);
            logger.info(stringTable[102] + Long.toString(longClockMillis));
        }
    }

    /**
     * Builds a fresh array with true at the ordinal of each listed TransactionExitPointType. For
     * example, a list with two valid names yields an array with exactly those two flags set and
     * every other flag false. An unknown name makes EnumUtil.valueOf throw; the error is logged,
     * and with stateCounter 0 the previous array stays in place. A null or empty list installs an
     * all-false array.
     */
    private void applyExitPoints(String propval) {
        int n = AgentFlags.stateCounter;
        try {
            boolean[] flagArray;
            String[] types = StringUtils.splitToArray(propval);
            if (null != types && types.length > 0) {
                try {
                    flagArray = new boolean[EnumUtil.count(TransactionExitPointType.class)];
                    String[] typeNames = types;
                    int count = typeNames.length;
                    int index = 0;
                    while (index < count) {
                        String type = typeNames[index];
                        TransactionExitPointType exitPointType = (TransactionExitPointType) EnumUtil.valueOf(TransactionExitPointType.class, type);
                        // Listing a name twice just sets the same flag again.
                        flagArray[EnumUtil.ordinal(exitPointType)] = true;
                        logger.info(stringTable[4] + exitPointType + "");
                        ++index;
                        if (n != 0) break;
                    }
                    exitPointEnabled = flagArray;
                    return;
                }
                catch (Exception ex) {
                    logger.error(stringTable[1] + ex);
                    if (n == 0) return;
                }
            }
            // Reached with a null or empty list, and it disables every exit point type.
            exitPointEnabled = flagArray = new boolean[EnumUtil.count(TransactionExitPointType.class)];
            logger.info(stringTable[3]);
            return;
        }
        catch (Throwable t) {
            logger.error(stringTable[0] + propval + stringTable[2], t);
        }
    }

    @Deprecated
    public void switchMode(boolean activate) {
        // All the work is done by TransactionMonitorSetup2.switchMonitorMode with this service.
        TransactionMonitorSetup2.switchMonitorMode(this, activate);
    }

    public static String getVendorId() {
        return transactionMonitor.getConfigurationChannel().getVendorID();
    }

    @Override
    public void onConfigChanged(ConfigChange configChange) {
        // The setup sees the change first, then the agent API, and only then are the observers
        // notified with the ConfigChange as argument.
        this.setup.onDataReceived(configChange);
        transactionAgentApi.handleConfigChange(configChange);
        changeNotifier.notifyChanged();
        changeNotifier.notifyObservers(configChange);
    }

    /**
     * A force refresh sends -1, the same value lastModificationTimestamp holds before any
     * configuration arrived. Otherwise the request carries the last stored timestamp, for example
     * the value updateFromRequest copied from the previous response.
     */
    public void applyLastModified(RestRequest restRequest) {
        int n = AgentFlags.stateCounter;
        if (restRequest.isForceRefresh()) {
            restRequest.setLastModificationTimestamp(-1L);
            if (n == 0) return;
        }
        restRequest.setLastModificationTimestamp(this.lastModificationTimestamp);
    }

    public void updateFromRequest(RestRequest restRequest) {
        ApplicationConfiguration appConfig = restRequest.getApplicationConfiguration();
        // A request without application configuration changes nothing, including the stored
        // timestamp.
        if (appConfig != null) {
            this.lastModificationTimestamp = appConfig.getLastModificationTimestamp();
            AgentConfigApplier.getAgent().applyConfiguration(appConfig, this, logger);
            boolean developmentLevel = appConfig.getInstrumentationLevel() == InstrumentationLevel.DEVELOPMENT;
            // Development mode is re-evaluated only when the controller's instrumentation level
            // moves into or out of DEVELOPMENT.
            if (developmentLevel != developmentInstrumentation) {
                developmentInstrumentation = developmentLevel;
                this.applyDevelopmentMode();
            }
            ((XmlConfigurationChannel) TransactionMonitorService4.getTransactionMonitor().getConfigurationChannel()).applyConfigPayload(restRequest.getConfigPayload());
        }
    }

    public static boolean isDetailModeEnabled() {
        // Returns reportingEnabled, which is read from stringTable[29], and not the detailMode
        // field.
        return reportingEnabled;
    }

    public static String getExcludedPath() {
        return excludedPath;
    }

    public static boolean isExcludeReplicas() {
        return excludeReplicas;
    }

    public static boolean isEnvironmentCheckEnabled() {
        // Inverts disableEnvironmentCheck, so with the default false the check is on.
        return !disableEnvironmentCheck;
    }

    private void applyDevelopmentMode() {
        // Development mode is on when either the controller's instrumentation level or the local
        // property asks for it.
        transactionMonitor.setDevelopmentMode(developmentInstrumentation || developmentMode);
    }

    public static void clearDevelopmentMode() {
        // Only the monitor is switched off; both flags stay as they are, so the next
        // applyDevelopmentMode can switch it on again.
        transactionMonitor.setDevelopmentMode(false);
    }

    public static int getSlowThreshold() {
        return slowThreshold;
    }

    public static int getStallThreshold() {
        return stallThreshold;
    }

    /** The very slow threshold the snapshot service samples call stacks with; 0 (none) before it started. */
    public static int getVerySlowThreshold() {
        com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotThresholds thresholds =
                com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotThresholds.getCurrent();
        return thresholds == null ? 0 : thresholds.getVerySlowCallThreshold();
    }

    public static void addObserver(Observer observer) {
        changeNotifier.addObserver(observer);
    }

    public static boolean isCrossAppCorrelationEnabled() {
        // The channel is fetched on the first call and then cached in a static field; the result
        // is true only when both the setting and the channel's support are true.
        if (configurationChannel == null) {
            configurationChannel = transactionMonitor.getConfigurationChannel();
        }
        return crossAppCorrelationEnabled && configurationChannel.isSupportCrossAppCorrelation();
    }

    public static boolean isCustomExitEnabled() {
        return customExitEnabled;
    }

    public static int getMaxStackDepth() {
        return maxStackDepth;
    }

    public static int getMaxDiagnostics() {
        return maxDiagnostics;
    }

    /** The most business transactions discovery registers. */
    public static int getLimit() {
        return getInstance().getMaxBusinessTransactions();
    }

    /** The business transaction limit was reached: discovery registers no more business transactions. */
    public static void onLimitReached() {
        getInstance().setDiscoveryLocked(true);
    }

    public static boolean isExtraDataEnabled() {
        return extraDataEnabled;
    }

    public static int getBufferSize() {
        return bufferSize;
    }

    public static int getQueueSize() {
        return queueSize;
    }

    public static int getFlushInterval() {
        return flushInterval;
    }

    public static AsyncTransactionConfigManager getAsyncConfigManager() {
        return asyncConfigManager;
    }

    public static TransactionCounters getTransactionCounters() {
        return transactionCounters;
    }

    public static long getLongClockMillis() {
        // Reads the clocks' current values, which configure and servicePropertyChanged may have
        // replaced.
        return longClock.getValue();
    }

    public static long getShortClockMillis() {
        return shortClock.getValue();
    }

    private void loadServiceChannels() {
        // The loader is built from the fields set in start and configure, and applyChanges is
        // called once after it has finished.
        new ServiceChannelLoader(this.instrumentationContext, this.configData, (KernelServiceContext) this.serviceContext).load();
        this.instrumentationContext.applyChanges();
    }

    // First step of decoding a string table entry
    private static char[] toXorChars(String s) {
        // Only a one-character string is changed here, with its character XORed by 0x63; longer
        // strings pass through unchanged. The array is returned to be changed further by
        // xorDecode.
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            int n = 0;
            ca[n] = (char) (ca[n] ^ 0x63);
        }
        return ca;
    }

    // Second step: XOR with a repeating five-value key
    private static String xorDecode(char[] ca) {
        // XORs each character in place with a key chosen by its position modulo 5 from 83, 11,
        // 106, 89 and 99. For example, position 7 gives 7 % 5 = 2, so key 106. The result is
        // interned, so equal results share one String instance.
        int len = ca.length;
        char[] buf = ca;
        int i = 0;
        while (len > i) {
            buf[i] = (char) (buf[i] ^ (char) (i % 5 == 0 ? 83 : (i % 5 == 1 ? 11 : (i % 5 == 2 ? 106 : (i % 5 == 3 ? 89 : 99)))));
            ++i;
        }
        return new String(buf).intern();
    }
}
