package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import org.w3c.dom.Element;
import com.fenvetra.matchrule.AbstractService;
import com.fenvetra.matchrule.StringMatchFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.TransactionContinuationInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionMemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryStructureMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectOperationHandler;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentSummaryManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorConfig;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ObjectMonitorService
        extends AbstractService
        implements ObjectMonitorApi, ServicePropertyListener {
    private static Logger logger;
    private AgentContext serviceContext;
    private com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData serviceConfig;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationUpdater collectionConfigListener;
    private static final String memoryConfigKey;
    private static final String configDataKey;
    private static MemoryConfigApplier memoryMonitor;
    private Instrumentation instrumentation;
    private String[] includeClasses;
    private String[] excludeClasses;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceTrackerApplier instanceCountMonitor;
    private static CollectionFactory agentOperations;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigDataListener configDataListener;
    private static com.fenvetra.ee.agent.commonservices.CommonServices eventService;
    private InstrumentationContext bciService;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorController memoryCollector;
    private volatile boolean running;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectExpiryTracker memorySettings;
    private static CollectionTracker collectionTracker;
    private volatile boolean collectionEnabled;
    private static final String secondaryConfigKey;
    private static final String[] stringTable;

    static {
        String[] arrs = new String[88];
        configDataKey = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        secondaryConfigKey = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        memoryConfigKey = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[0] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[1] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[2] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[3] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[4] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[5] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[6] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[7] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[8] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[9] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[10] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[11] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[12] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[13] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[14] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[15] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[16] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[17] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[18] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[19] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[20] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[21] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[22] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[23] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[24] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[25] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[26] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[27] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[28] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[29] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[30] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[31] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[32] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[33] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[34] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[35] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[36] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[37] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[38] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[39] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[40] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[41] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[42] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[43] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[44] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[45] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[46] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[47] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[48] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[49] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[50] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[51] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[52] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[53] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[54] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[55] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[56] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[57] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[58] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[59] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[60] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[61] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[62] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[63] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[64] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[65] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[66] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[67] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[68] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[69] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[70] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[71] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[72] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[73] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[74] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[75] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[76] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[77] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[78] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[79] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[80] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[81] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[82] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[83] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[84] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[85] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[86] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        arrs[87] = ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars(""));
        stringTable = arrs;
        logger = Logger.getLogger(ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars("")));
    }

    public String getName() {
        return stringTable[52];
    }

    public void setServiceContext(ServiceContext2 serviceContext2) {
        this.serviceContext = (AgentContext) serviceContext2;
        this.instrumentation = this.serviceContext.getInstrumentation();
    }

    public void configure(com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData configData)
            throws ConfigurationException {
        boolean bl = RuntimeFlags.branchFlag;
        this.serviceConfig = configData;
        this.memorySettings = new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectExpiryTracker(this.serviceContext, configData.getProperties());
        com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange configChange = configData.getChange();
        if (null != configChange) {
            Element element = (Element) configChange.getXmlData();
            Element element2 = XmlUtil.getChild(element, stringTable[53]);
            if (element2 != null) {
                this.includeClasses = StringMatchFactory.fromElement(element2).getInList();
            }
            if ((element2 = XmlUtil.getChild(element, stringTable[59])) != null) {
                this.excludeClasses = StringMatchFactory.fromElement(element2).getInList();
            }
        }
        String[] arrstring = new String[]{stringTable[28],
                                          stringTable[29],
                                          stringTable[16],
                                          stringTable[36],
                                          stringTable[62],
                                          stringTable[37],
                                          stringTable[20],
                                          stringTable[51],
                                          stringTable[56],
                                          stringTable[30],
                                          stringTable[49],
                                          stringTable[27],
                                          stringTable[17],
                                          stringTable[25],
                                          stringTable[64],
                                          stringTable[58],
                                          stringTable[63],
                                          stringTable[57],
                                          stringTable[39],
                                          stringTable[43],
                                          stringTable[31],
                                          stringTable[60],
                                          stringTable[21],
                                          stringTable[46],
                                          stringTable[46],
                                          stringTable[23],
                                          stringTable[54],
                                          stringTable[33],
                                          stringTable[39],
                                          stringTable[48],
                                          stringTable[41],
                                          stringTable[55],
                                          stringTable[66],
                                          stringTable[44],
                                          stringTable[24],
                                          stringTable[42],
                                          stringTable[19],
                                          stringTable[26],
                                          stringTable[65],
                                          stringTable[40],
                                          stringTable[22],
                                          stringTable[61],
                                          stringTable[54],
                                          stringTable[32],
                                          stringTable[45],
                                          stringTable[34],
                                          stringTable[18],
                                          stringTable[47],
                                          stringTable[50],
                                          stringTable[35],
                                          stringTable[38]};
        this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(stringTable[52], arrstring, this);
        if (bl) {
            RuntimeFlags.branchToggle = !RuntimeFlags.branchToggle;
        }
    }

    public void start()
            throws StartException {
        boolean bl = RuntimeFlags.branchFlag;
        this.bciService = (InstrumentationContext) this.serviceContext.getService(InstrumentationContext.class);
        eventService = this.serviceContext.getCommonServicesProvider().get();
        com.fenvetra.ee.util.spi.Scheduler scheduler = this.serviceContext.getScheduler();
        memoryMonitor = new MemoryConfigApplier(this.serviceContext.getKernel().getConfigManager().getIConfigChannel(), scheduler, this.bciService.getBciEngineConfig(), this.serviceContext, this.memorySettings);
        agentOperations = AgentOperationsFactory.create(memoryMonitor, this.serviceContext.getScheduler(), eventService, this.bciService, this.serviceContext);
        this.memorySettings.setMonitor(agentOperations);
        // the controller's operations on the monitored objects come as transient operations of their own session type
        AgentRuntime runtime = AgentKernel3.getSharedInstance();
        if (runtime != null) {
            runtime.registerTransientOperationHandler(new ObjectOperationHandler(agentOperations.getCollector(), scheduler));
        }
        this.configDataListener = new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigDataListener(agentOperations);
        this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(configDataKey, this.configDataListener);
        this.instanceCountMonitor = new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceTrackerApplier(this.serviceContext.getKernel().getConfigManager().getIConfigChannel(), scheduler, memoryMonitor, eventService);
        MemoryStructureMonitor memoryStructureMonitor = new MemoryStructureMonitor(logger, this.bciService, scheduler);
        this.memoryCollector = new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorController(memoryStructureMonitor, eventService);
        this.collectionConfigListener = new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationUpdater(memoryStructureMonitor, this.instanceCountMonitor, memoryMonitor);
        this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(memoryConfigKey, this.collectionConfigListener);
        collectionTracker = new CollectionTracker(eventService);
        ObjectMemoryMonitor.setPropertyNames(stringTable[34], stringTable[32], stringTable[45]);
        Map map = this.serviceConfig.getProperties();
        for (String string : (Set<String>) map.keySet()) {
            String string2 = (String) map.get(string);
            this.servicePropertyChanged(stringTable[52], string, string2);
            if (!bl) continue;
            break;
        }
        if (RuntimeFlags.branchToggle) {
            RuntimeFlags.branchFlag = !bl;
        }
    }

    public void allServicesStarted() {
        this.refreshCollections();
    }

    private void refreshCollections() {
        MemoryMonitor.start(this.instrumentation, eventService, this.bciService, this.includeClasses, this.excludeClasses);
        if (com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMonitoringEnabled()) {
            if (this.collectionEnabled) {
                MemoryMonitor.startCollection();
                if (!RuntimeFlags.branchFlag) return;
            }
            MemoryMonitor.pauseCollection();
        }
    }

    public static CollectionFactory getAgentOperations() {
        return agentOperations;
    }

    public static CollectionTracker getCollectionTracker() {
        return collectionTracker;
    }

    public static com.fenvetra.ee.agent.commonservices.CommonServices getEventService() {
        return eventService;
    }

    public void stop()
            throws StopException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void hotDisable() {
        MemoryMonitor.stopCollectionNow();
        agentOperations.disable();
        this.instanceCountMonitor.suspend();
        memoryMonitor.suspend();
        this.memoryCollector.halt();
    }

    public void hotEnable() {
        MemoryMonitor.restartIfEnabled();
        memoryMonitor.resume();
        agentOperations.enable();
        this.instanceCountMonitor.resume();
        this.memoryCollector.reapplyConfigs();
    }

    public static MemoryConfigApplier getMemoryMonitor() {
        return memoryMonitor;
    }

    public void servicePropertyChanged(String string, String string2, String string3) {
        boolean bl = RuntimeFlags.branchFlag;
        logger.info((Object) (string + stringTable[72] + string2 + stringTable[77] + string3));
        if (stringTable[29].equals(string2)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setMemoryEnabled(StringUtils.parseBoolean(string3, false));
            if (com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMemoryEnabled()) {
                this.instanceCountMonitor.start();
                if (!bl) return;
            }
            this.instanceCountMonitor.stop();
            agentOperations.getCollector().stop();
            if (!bl) return;
        }
        if (stringTable[28].equals(string2)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setMonitoringEnabled(StringUtils.parseBoolean(string3, false));
            if (!com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMonitoringEnabled()) {
                MemoryMonitor.stopCollection();
                agentOperations.getCollector().clearCache();
                if (!bl) return;
            }
            if (AgentKernel.getInstance().isDisabled()) return;
            if (!com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMonitoringEnabled()) return;
            MemoryMonitor.pauseCollection();
            if (ObjectMemoryMonitor.trackingEnabled) return;
            String string4 = stringTable[73];
            logger.info((Object) string4);
            this.sendMemoryEvent(string4, stringTable[76]);
            if (!bl) return;
        }
        if (stringTable[16].equals(string2)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setStructureEnabled(StringUtils.parseBoolean(string3, false));
            if (com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isStructureEnabled()) {
                this.memoryCollector.start();
                if (!bl) return;
            }
            this.memoryCollector.stop();
            agentOperations.getCollector().flushCache();
            if (!bl) return;
        }
        if (stringTable[51].equals(string2)) {
            MemoryMonitor.sampleLimit = StringUtils.parseInt(string3, MemoryMonitor.defaultSampleLimit);
            if (!bl) return;
        }
        if (stringTable[49].equals(string2)) {
            MemoryMonitor.maxHeapBytes = StringUtils.parseInt(string3, MemoryMonitor.maxHeapMb) * 1024 * 1024;
            if (!bl) return;
        }
        if (stringTable[62].equals(string2)) {
            MemoryMonitor.collecting = StringUtils.parseBoolean(string3, false);
            if (!bl) return;
        }
        if (stringTable[37].equals(string2)) {
            MemoryMonitor.reportingEnabled = StringUtils.parseBoolean(string3, false);
            if (!MemoryMonitor.reportingEnabled) return;
            MemoryMonitor.flush();
            if (!bl) return;
        }
        if (stringTable[27].equals(string2)) {
            if (StringUtils.isBlank(string3)) return;
            this.instanceCountMonitor.track(string3);
            if (!bl) return;
        }
        if (stringTable[17].equals(string2)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setDetailEnabled(StringUtils.parseBoolean(string3, false));
            if (!bl) return;
        }
        if (stringTable[64].equals(string2)) {
            int n = StringUtils.parseInt(string3, 500000);
            MemoryMonitor.setPendingWindow(n);
            memoryMonitor.setTrackingWindow(n);
            if (!bl) return;
        }
        if (stringTable[25].equals(string2)) {
            int n = StringUtils.parseInt(string3, 500000);
            MemoryMonitor.setPendingLimit(n);
            memoryMonitor.setSampleRate(n);
            if (!bl) return;
        }
        if (stringTable[74].equals(string2)) {
            MemoryMonitor.interval = StringUtils.parseInt(string3, MemoryMonitor.defaultInterval);
            if (!bl) return;
        }
        if (stringTable[58].equals(string2)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setTrackingEnabled(StringUtils.parseBoolean(string3, false));
            if (!bl) return;
        }
        if (stringTable[63].equals(string2)) {
            this.startTimedMonitoring(string3);
            if (!bl) return;
        }
        if (stringTable[57].equals(string2)) {
            this.startTimedSampling(string3);
            if (!bl) return;
        }
        if (stringTable[46].equals(string2)) {
            this.applyObjectIds(string3);
            if (!bl) return;
        }
        if (stringTable[33].equals(string2)) {
            MemoryMonitor.pollIntervalMillis = StringUtils.parseInt(string3, MemoryMonitor.pollIntervalMillis);
            if (!bl) return;
        }
        if (stringTable[43].equals(string2)) {
            MemoryLimits.defaultPrimaryLimit = StringUtils.parseInt(string3, MemoryLimits.defaultPrimaryLimit);
            if (!bl) return;
        }
        if (stringTable[31].equals(string2)) {
            MemoryLimits.defaultSecondaryLimit = StringUtils.parseInt(string3, MemoryLimits.defaultSecondaryLimit);
            if (!bl) return;
        }
        if (!AgentKernel.getInstance().isDisabled() && stringTable[39].equals(string2)) {
            this.applyCollectionLimits(string3);
            if (!bl) return;
        }
        if (stringTable[60].equals(string2)) {
            ContentSummaryManager.maxSummaries = StringUtils.parseInt(string3, ContentSummaryManager.maxSummaries);
            if (!bl) return;
        }
        if (stringTable[21].equals(string2)) {
            TransactionMonitorConfig.threshold = StringUtils.parseInt(string3, TransactionMonitorConfig.threshold);
            if (!bl) return;
        }
        if (stringTable[23].equals(string2)) {
            TransactionMonitorConfig.sizeLimit = StringUtils.parseInt(string3, TransactionMonitorConfig.sizeLimit);
            if (!bl) return;
        }
        if (stringTable[75].equals(string2)) {
            this.applyClassFilter(string3, false);
            if (!bl) return;
        }
        if (stringTable[78].equals(string2)) {
            this.applyClassFilter(string3, true);
            if (!bl) return;
        }
        if (stringTable[22].equals(string2)) {
            this.collectionEnabled = StringUtils.parseBoolean(string3, false);
            if (!bl) return;
        }
        if (!AgentKernel.getInstance().isDisabled() && stringTable[48].equals(string2)) {
            this.addInstanceRule(string3);
            if (!bl) return;
        }
        if (stringTable[71].equals(string2)) {
            this.applyCollectionSet(string3);
            if (!bl) return;
        }
        if (stringTable[24].equals(string2)) {
            TransactionMonitorConfig.enabled = StringUtils.parseBoolean(string3, false);
            if (!bl) return;
        }
        if (stringTable[42].equals(string2)) {
            memoryMonitor.setLevel(StringUtils.parseInt(string3, 1));
            if (!bl) return;
        }
        if (stringTable[61].equals(string2)) {
            memoryMonitor.setMaxObjects(StringUtils.parseInt(string3, 200));
            if (!bl) return;
        }
        if (stringTable[54].equals(string2)) {
            memoryMonitor.setObjectLimit(StringUtils.parseInt(string3, MemoryConfigApplier.sampleLimit));
            if (!bl) return;
        }
        if (stringTable[50].equals(string2)) {
            TransactionContinuationInterceptor.maxEntries = StringUtils.parseInt(string3, 20);
            if (!bl) return;
        }
        if (stringTable[35].equals(string2)) {
            int n = StringUtils.parseInt(string3, this.instanceCountMonitor.defaultLimit);
            this.instanceCountMonitor.setLimit(n);
            if (!bl) return;
        }
        if (stringTable[38].equals(string2)) {
            this.instanceCountMonitor.limit = StringUtils.parseInt(string3, this.instanceCountMonitor.limit);
            if (!bl) return;
        }
        if (!AgentKernel.getInstance().isDisabled() && stringTable[18].equals(string2)) {
            this.addTimedRule(string3);
            if (!bl) return;
        }
        if (!AgentKernel.getInstance().isDisabled() && stringTable[47].equals(string2)) {
            this.applyRuleEntry(string3);
            if (!bl) return;
        }
        this.applyCollectionProperty(string3, string2);
    }

    public static void enableCollection() {
        com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setMonitoringEnabled(true);
        MemoryMonitor.pauseCollection();
    }

    private void applyRuleEntry(String string) {
        if (StringUtils.isBlank(string)) return;
        try {
            String[] arrstring = StringSplitter.split(string, "");
            if (null == arrstring) return;
            if (arrstring.length <= 0) return;
            String string2 = arrstring[0];
            String string3 = arrstring[1];
            agentOperations.getMapper().addMapping(string2, string3);
            return;
        }
        catch (Exception exception) {
            logger.error((Object) (stringTable[8] + string + stringTable[67]));
        }
    }

    private void addTimedRule(String string) {
        if (StringUtils.isBlank(string)) return;
        try {
            String[] arrstring = StringSplitter.split(string, "");
            if (null == arrstring) return;
            if (arrstring.length <= 0) return;
            String string2 = arrstring[0];
            String string3 = arrstring[1];
            int n = StringUtils.toInt(arrstring[2]);
            agentOperations.getSizer().startTimedCapture(string2, string3, n);
            return;
        }
        catch (Exception exception) {
            logger.error((Object) (stringTable[8] + string + stringTable[67]));
        }
    }

    private void applyCollectionSet(String string) {
        if (StringUtils.isBlank(string)) return;
        try {
            String[] arrstring = StringSplitter.split(string, "");
            if (null == arrstring) return;
            if (arrstring.length <= 0) return;
            HashSet hashSet = new HashSet(arrstring.length);
            hashSet.addAll(CollectionUtils.asList(arrstring));
            CollectionClassRegistry.register(hashSet);
            return;
        }
        catch (Throwable throwable) {
            logger.error((Object) (stringTable[8] + string + stringTable[79]));
        }
    }

    private void applyCollectionProperty(String string, String string2) {
        boolean bl = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(string)) {
            return;
        }
        try {
            String[] arrstring = StringSplitter.split(string, "");
            if (stringTable[41].equals(string2)) {
                CollectionMemoryMonitor.setQueueNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[55].equals(string2)) {
                CollectionMemoryMonitor.setMapNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[66].equals(string2)) {
                CollectionMemoryMonitor.setSetNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[44].equals(string2)) {
                CollectionMemoryMonitor.setListNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[19].equals(string2)) {
                CollectionMemoryMonitor.setCollectionNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[26].equals(string2)) {
                CollectionMemoryMonitor.setIteratorNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[65].equals(string2)) {
                CollectionMemoryMonitor.setSizeNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[40].equals(string2)) {
                CollectionMemoryMonitor.setEntryNames(arrstring);
                if (!bl) return;
            }
            if (stringTable[22].equals(string2)) {
                this.collectionEnabled = StringUtils.parseBoolean(string, false);
                if (!bl) return;
            }
            if (stringTable[34].equals(string2)) {
                ObjectMemoryMonitor objectMemoryMonitor = MemoryMonitor.getCollector();
                if (objectMemoryMonitor != null) {
                    objectMemoryMonitor.apply(string2, string);
                    if (bl) {
                        ObjectMemoryMonitor.trackingEnabled = StringUtils.parseBoolean(string, false);
                    }
                } else {
                    ObjectMemoryMonitor.trackingEnabled = StringUtils.parseBoolean(string, false);
                }
                if (!bl) return;
            }
            if (stringTable[32].equals(string2)) {
                ObjectMemoryMonitor objectMemoryMonitor = MemoryMonitor.getCollector();
                if (objectMemoryMonitor != null) {
                    objectMemoryMonitor.apply(string2, string);
                    if (bl) {
                        ObjectMemoryMonitor.limit = StringUtils.parseInt(string, ObjectMemoryMonitor.limit);
                    }
                } else {
                    ObjectMemoryMonitor.limit = StringUtils.parseInt(string, ObjectMemoryMonitor.limit);
                }
                if (!bl) return;
            }
            if (!stringTable[45].equals(string2)) return;
            ObjectMemoryMonitor objectMemoryMonitor = MemoryMonitor.getCollector();
            if (objectMemoryMonitor != null) {
                objectMemoryMonitor.apply(string2, string);
                if (!bl) return;
            }
            ObjectMemoryMonitor.windowLimit = StringUtils.parseInt(string, ObjectMemoryMonitor.windowLimit);
            return;
        }
        catch (Throwable throwable) {
            logger.error((Object) (stringTable[8] + string + stringTable[81] + string2 + stringTable[80]));
        }
    }

    private void addInstanceRule(String string) {
        if (StringUtils.isBlank(string)) return;
        try {
            String[] arrstring = StringSplitter.split(string, "");
            if (null != arrstring && arrstring.length == 3) {
                String string2 = arrstring[0];
                String string3 = arrstring[1];
                if (StringUtils.isBlank(string2) || StringUtils.isBlank(string3)) {
                    logger.info((Object) (stringTable[7] + string2 + stringTable[11] + string3 + stringTable[10]));
                    return;
                }
                if (string2.startsWith(stringTable[14])) {
                    logger.info((Object) stringTable[5]);
                    return;
                }
                if (stringTable[15].equals(string3)) {
                    string3 = stringTable[12];
                }
                int n = Integer.parseInt(arrstring[2]);
                logger.info((Object) (stringTable[4] + string2 + stringTable[11] + string3 + stringTable[2] + n + stringTable[6]));
                agentOperations.getCollector().startTimedCapture(string2, string3, n);
                if (!RuntimeFlags.branchFlag) return;
            }
            logger.warn((Object) (stringTable[9] + string + stringTable[3]));
        }
        catch (Throwable throwable) {
            logger.error((Object) (stringTable[8] + string + stringTable[13]));
        }
    }

    private void sendMemoryEvent(String string, String string2) {
        AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.INFO,
                EventType.MEMORY, CollectionUtils.newMap(), string);
        agentEventData.setSubType(string2);
        eventService.publishEvent(agentEventData);
    }

    private void applyClassFilter(String string, boolean bl) {
        boolean bl2 = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(string)) {
            return;
        }
        try {
            String[] arrstring = StringSplitter.split(string, "");
            HashSet hashSet = new HashSet(arrstring.length);
            String[] arrstring2 = arrstring;
            int n = arrstring2.length;
            int n2 = 0;
            while (n2 < n) {
                String string2 = arrstring2[n2];
                hashSet.add(string2);
                if (bl2) break;
                ++n2;
            }
            if (bl) {
                memoryMonitor.setMemorySizeClasses(hashSet);
                if (!bl2) return;
            }
            memoryMonitor.setMemorySizeLibs(hashSet);
            return;
        }
        catch (Exception exception) {
            logger.error((Object) stringTable[68], (Throwable) exception);
        }
    }

    private void applyObjectIds(String string) {
        boolean bl = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(string)) {
            return;
        }
        try {
            String[] arrstring = StringSplitter.split(string, "");
            String[] arrstring2 = arrstring;
            int n = arrstring2.length;
            int n2 = 0;
            while (n2 < n) {
                String string2 = arrstring2[n2];
                agentOperations.getCollector().scheduleContentSummary(Long.parseLong(string2), stringTable[1], 0L, -1L);
                if (bl) break;
                ++n2;
            }
            return;
        }
        catch (Exception exception) {
            logger.error((Object) stringTable[0], (Throwable) exception);
        }
    }

    private void applyCollectionLimits(String string) {
        if (StringUtils.isBlank(string)) return;
        try {
            String[] arrstring = StringSplitter.split(string, "");
            if (null != arrstring && arrstring.length > 0) {
                int n = StringUtils.parseInt(arrstring[0], MemoryLimits.defaultPrimaryLimit);
                int n2 = StringUtils.parseInt(arrstring[1], MemoryLimits.defaultSecondaryLimit);
                agentOperations.getCollector().recordSizeRange(n, n2);
                if (!RuntimeFlags.branchFlag) return;
            }
            logger.warn((Object) (stringTable[85] + string + stringTable[84] + stringTable[87]));
            return;
        }
        catch (Throwable throwable) {
            logger.error((Object) stringTable[86], throwable);
        }
    }

    public void startTimedMonitoring(String string) {
        boolean bl = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(string)) {
            return;
        }
        try {
            String[] arrstring = StringSplitter.split(string.trim(), "");
            String[] arrstring2 = arrstring;
            int n = arrstring2.length;
            int n2 = 0;
            while (n2 < n) {
                String string2 = arrstring2[n2];
                String[] arrstring3 = StringSplitter.split(string2.trim(), "");
                agentOperations.getCollector().scheduleAccessors(Long.parseLong(arrstring3[0].trim()), stringTable[70], Integer.parseInt(arrstring3[1].trim()) * 1000, -1L);
                if (bl) break;
                ++n2;
            }
            return;
        }
        catch (Throwable throwable) {
            logger.error((Object) stringTable[69], throwable);
        }
    }

    public void startTimedSampling(String string) {
        boolean bl = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(string)) {
            return;
        }
        try {
            String[] arrstring = StringSplitter.split(string.trim(), "");
            String[] arrstring2 = arrstring;
            int n = arrstring2.length;
            int n2 = 0;
            while (n2 < n) {
                String string2 = arrstring2[n2];
                String[] arrstring3 = StringSplitter.split(string2.trim(), "");
                agentOperations.getCollector().scheduleContentDump(Long.parseLong(arrstring3[0].trim()), stringTable[82], Integer.parseInt(arrstring3[1].trim()) * 1000, -1L);
                if (bl) break;
                ++n2;
            }
            return;
        }
        catch (Throwable throwable) {
            logger.error((Object) stringTable[83], throwable);
        }
    }

    private static char[] encodeChars(String string) {
        char[] arrc = string.toCharArray();
        if (arrc.length == 1) {
            char[] arrc2 = arrc;
            arrc2[0] = (char) (arrc2[0] ^ '\u001e');
        }
        return arrc;
    }

    // XORs each char with a 5-byte repeating key and interns the result
    private static String decodeChars(char[] arrc) {
        int n = arrc.length;
        char[] arrc2 = arrc;
        int n2 = 0;
        while (n > n2) {
            char[] arrc3 = arrc2;
            int n3 = n2;
            char c = arrc3[n3];
            int n4 = n2 % 5;
            int n5 = 30;
            switch (n4) {
                case 0: {
                    n5 = 118;
                    break;
                }
                case 1: {
                    n5 = 85;
                    break;
                }
                case 2: {
                    n5 = 92;
                    break;
                }
                case 3: {
                    n5 = 115;
                    break;
                }
                default: {
                    n5 = 30;
                }
            }
            arrc3[n3] = (char) (c ^ n5);
            n += 0;
            ++n2;
        }
        return new String(arrc2).intern();
    }

}
