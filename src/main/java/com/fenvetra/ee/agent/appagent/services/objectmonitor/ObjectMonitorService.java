/*
 * Connects the agent's memory and object monitoring components to configuration: it reads class
 * include/exclude filters and expiry settings, builds the monitors, operation handler and config
 * listeners, and then drives them from key/value service properties. setServiceContext(),
 * configure() and start() must run in that order, because each uses state the one before it
 * stored. start() fills static fields that the static getters return, and then replays every
 * stored property through servicePropertyChanged(), so initial values take the same path as later
 * updates. servicePropertyChanged() compares the key with entries of stringTable and either writes
 * static settings on MemoryMonitor, MemoryLimits, ObjectMemoryMonitor and similar classes or
 * passes the value to a private parser. Keys not matched earlier end in applyCollectionProperty(),
 * and hotDisable()/hotEnable() suspend and resume the same components without rebuilding them.
 */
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

/**
 * Registered with the config manager as the ServicePropertyListener for its own properties, so one
 * instance both owns the monitors and receives their updates.
 */
public class ObjectMonitorService
        extends AbstractService
        implements ObjectMonitorApi, ServicePropertyListener {
    /**
     * Assigned at the end of the static block, after the string table has been built.
     */
    private static Logger logger;
    private AgentContext serviceContext;
    private com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData serviceConfig;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationUpdater collectionConfigListener;
    /**
     * Config data key under which start() registers collectionConfigListener.
     */
    private static final String memoryConfigKey;
    /**
     * Config data key under which start() registers configDataListener.
     */
    private static final String configDataKey;
    /**
     * Static and set by start(); property handlers write tracking window, sample rate, level, max
     * objects, object limit and class/lib filters through it. Those keys therefore only take
     * effect once start() has created it.
     */
    private static MemoryConfigApplier memoryMonitor;
    private Instrumentation instrumentation;
    /**
     * Filled from the config-change XML in configure() and passed to MemoryMonitor.start(); it
     * stays null when no change or no matching child element was present.
     */
    private String[] includeClasses;
    private String[] excludeClasses;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceTrackerApplier instanceCountMonitor;
    /**
     * Created in start() by AgentOperationsFactory and null until then; most parsers below reach
     * the collector, mapper or sizer through it.
     */
    private static CollectionFactory agentOperations;
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigDataListener configDataListener;
    /**
     * Static event publisher taken from the common services provider in start(); sendMemoryEvent()
     * and several monitors publish through it.
     */
    private static com.fenvetra.ee.agent.commonservices.CommonServices eventService;
    private InstrumentationContext bciService;
    /**
     * Controls the structure monitor; started or stopped by the structure property, halted by
     * hotDisable() and told to reapply configs by hotEnable().
     */
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorController memoryCollector;
    private volatile boolean running;
    /**
     * Built in configure() from the config properties; start() passes it into the
     * MemoryConfigApplier and then links it back to agentOperations through setMonitor(), so each
     * refers to the other.
     */
    private com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectExpiryTracker memorySettings;
    /**
     * Static tracker created in start() with the event service and handed out through
     * getCollectionTracker().
     */
    private static CollectionTracker collectionTracker;
    /**
     * Written by the property handler for the stringTable[22] key and read by refreshCollections()
     * to choose between starting and pausing collection.
     */
    private volatile boolean collectionEnabled;
    private static final String secondaryConfigKey;
    /**
     * Lookup table indexed by number: its entries are compared with property keys and concatenated
     * into log messages.
     */
    private static final String[] stringTable;

    static {
        // Each entry goes through encodeChars() and then decodeChars(), and the result is
        // interned, so equal entries share one String instance.
        String[] arrs = new String[88];
        // The three config keys are filled before the table entries, in the same way.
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
        // The table is published only after all 88 slots are filled; as a static final set during
        // class initialisation, every thread sees it complete.
        stringTable = arrs;
        logger = Logger.getLogger(ObjectMonitorService.decodeChars(ObjectMonitorService.encodeChars("")));
    }

    /**
     * stringTable[52] is also the service name used to register the property listener in
     * configure() and to replay properties in start(), so these three places must keep the same
     * entry.
     */
    public String getName() {
        return stringTable[52];
    }

    /**
     * The cast means a context that is not an AgentContext fails here with ClassCastException; the
     * Instrumentation stored here is what refreshCollections() later gives to
     * MemoryMonitor.start().
     */
    public void setServiceContext(ServiceContext2 serviceContext) {
        this.serviceContext = (AgentContext) serviceContext;
        this.instrumentation = this.serviceContext.getInstrumentation();
    }

    /**
     * Stores the config data for start(), builds the expiry settings, reads the class filters from
     * any pending change, and subscribes this instance to a fixed list of property names.
     */
    public void configure(com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData configData)
            throws ConfigurationException {
        boolean branchFlag = RuntimeFlags.branchFlag;
        this.serviceConfig = configData;
        // Uses serviceContext, so setServiceContext() must already have run.
        this.memorySettings = new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectExpiryTracker(this.serviceContext, configData.getProperties());
        com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange configChange = configData.getChange();
        // Filters are read only when the config data carries a change; otherwise includeClasses
        // and excludeClasses keep whatever earlier calls left.
        if (null != configChange) {
            Element configElement = (Element) configChange.getXmlData();
            Element filterElement = XmlUtil.getChild(configElement, stringTable[53]);
            if (filterElement != null) {
                // The include list comes from the child element named by stringTable[53], turned
                // into a match rule, and its in-list is kept.
                this.includeClasses = StringMatchFactory.fromElement(filterElement).getInList();
            }
            // The same local is reused for the exclude element, so the include element found above
            // is no longer referenced after this test.
            if ((filterElement = XmlUtil.getChild(configElement, stringTable[59])) != null) {
                this.excludeClasses = StringMatchFactory.fromElement(filterElement).getInList();
            }
        }
        // Names of the properties this service subscribes to; a change to any of them is delivered
        // to servicePropertyChanged() with stringTable[52] as the service name.
        String[] propertyNames = new String[]{stringTable[28],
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
        // Registers this instance as the listener; updates can reach servicePropertyChanged() from
        // here on, including handlers that need objects start() has not yet built.
        this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(stringTable[52], propertyNames, this);
        if (branchFlag) {
            RuntimeFlags.branchToggle = !RuntimeFlags.branchToggle;
        }
    }

    /**
     * Builds every monitor in dependency order, publishes the static fields, registers listeners
     * and handlers, and then replays the stored properties so their current values are applied.
     */
    public void start()
            throws StartException {
        boolean branchFlag = RuntimeFlags.branchFlag;
        // Fetched first because the config applier below reads its engine config, and the factory,
        // structure monitor and MemoryMonitor all take it.
        this.bciService = (InstrumentationContext) this.serviceContext.getService(InstrumentationContext.class);
        eventService = this.serviceContext.getCommonServicesProvider().get();
        com.fenvetra.ee.util.spi.Scheduler scheduler = this.serviceContext.getScheduler();
        // The applier combines the config channel, scheduler, BCI engine config, context and the
        // expiry settings from configure(), so configure() must precede start().
        memoryMonitor = new MemoryConfigApplier(this.serviceContext.getKernel().getConfigManager().getIConfigChannel(), scheduler, this.bciService.getBciEngineConfig(), this.serviceContext, this.memorySettings);
        // The factory takes the applier just built, which fixes the order of these two lines; the
        // resulting operations object is then linked into memorySettings.
        agentOperations = AgentOperationsFactory.create(memoryMonitor, this.serviceContext.getScheduler(), eventService, this.bciService, this.serviceContext);
        this.memorySettings.setMonitor(agentOperations);
        // the controller's operations on the monitored objects come as transient operations of their own session type
        AgentRuntime runtime = AgentKernel3.getSharedInstance();
        // Without a shared runtime, no handler is registered for controller operations; the rest
        // of start() still runs.
        if (runtime != null) {
            runtime.registerTransientOperationHandler(new ObjectOperationHandler(agentOperations.getCollector(), scheduler));
        }
        // The listener wraps agentOperations, so it must be built after the factory call above.
        this.configDataListener = new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigDataListener(agentOperations);
        this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(configDataKey, this.configDataListener);
        // The instance-count applier shares the applier and event service built above; property
        // handlers start, stop, track and limit it.
        this.instanceCountMonitor = new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceTrackerApplier(this.serviceContext.getKernel().getConfigManager().getIConfigChannel(), scheduler, memoryMonitor, eventService);
        // One structure monitor is shared by memoryCollector and collectionConfigListener, so
        // config-data updates and property start/stop act on the same object.
        MemoryStructureMonitor memoryStructureMonitor = new MemoryStructureMonitor(logger, this.bciService, scheduler);
        this.memoryCollector = new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorController(memoryStructureMonitor, eventService);
        // This listener receives the structure monitor, the instance-count applier and the config
        // applier, so config data under memoryConfigKey updates all three.
        this.collectionConfigListener = new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationUpdater(memoryStructureMonitor, this.instanceCountMonitor, memoryMonitor);
        this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(memoryConfigKey, this.collectionConfigListener);
        collectionTracker = new CollectionTracker(eventService);
        // Registers the same three keys that applyCollectionProperty() later forwards to
        // ObjectMemoryMonitor.apply(), so both sides recognise the same names.
        ObjectMemoryMonitor.setPropertyNames(stringTable[34], stringTable[32], stringTable[45]);
        // Replays every stored property as if it had just changed. This must follow the creation
        // of all monitors, because the handlers call instanceCountMonitor, memoryCollector,
        // agentOperations and the applier; the raw Map is read with String keys and values.
        Map properties = this.serviceConfig.getProperties();
        for (String propertyName : (Set<String>) properties.keySet()) {
            String propertyValue = (String) properties.get(propertyName);
            this.servicePropertyChanged(stringTable[52], propertyName, propertyValue);
            // When RuntimeFlags.branchFlag is set, the loop stops after the first property.
            if (!branchFlag) continue;
            break;
        }
        if (RuntimeFlags.branchToggle) {
            RuntimeFlags.branchFlag = !branchFlag;
        }
    }

    /**
     * Runs after the kernel reports that every service has started; this is where MemoryMonitor is
     * started with the filters configure() stored.
     */
    public void allServicesStarted() {
        this.refreshCollections();
    }

    private void refreshCollections() {
        // Called with the include and exclude arrays as configure() left them, which may be null.
        MemoryMonitor.start(this.instrumentation, eventService, this.bciService, this.includeClasses, this.excludeClasses);
        // With monitoring off, only MemoryMonitor.start() runs. With it on, collectionEnabled
        // picks between startCollection() and pauseCollection().
        if (com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMonitoringEnabled()) {
            if (this.collectionEnabled) {
                MemoryMonitor.startCollection();
                if (!RuntimeFlags.branchFlag) return;
            }
            MemoryMonitor.pauseCollection();
        }
    }

    /**
     * Returns null until start() has run.
     */
    public static CollectionFactory getAgentOperations() {
        return agentOperations;
    }

    /**
     * Returns null until start() has run.
     */
    public static CollectionTracker getCollectionTracker() {
        return collectionTracker;
    }

    /**
     * Returns null until start() has run.
     */
    public static com.fenvetra.ee.agent.commonservices.CommonServices getEventService() {
        return eventService;
    }

    /**
     * This service cannot be stopped: any call throws UnsupportedOperationException. Use
     * hotDisable() to suspend work instead.
     */
    public void stop()
            throws StopException {
        throw new UnsupportedOperationException();
    }

    /**
     * Stops collection at once, then disables operations and suspends the instance-count applier,
     * the config applier and the structure controller. Each of these objects is built in start(),
     * so calling this before start() fails with NullPointerException.
     */
    @Override
    public void hotDisable() {
        MemoryMonitor.stopCollectionNow();
        agentOperations.disable();
        this.instanceCountMonitor.suspend();
        memoryMonitor.suspend();
        this.memoryCollector.halt();
    }

    /**
     * Resumes the same components that hotDisable() suspends and asks the structure controller to
     * reapply its configs. Like hotDisable(), it needs start() to have run.
     */
    public void hotEnable() {
        MemoryMonitor.restartIfEnabled();
        memoryMonitor.resume();
        agentOperations.enable();
        this.instanceCountMonitor.resume();
        this.memoryCollector.reapplyConfigs();
    }

    /**
     * Returns null until start() has run.
     */
    public static MemoryConfigApplier getMemoryMonitor() {
        return memoryMonitor;
    }

    /**
     * Dispatches one property update by comparing the key with stringTable entries in a fixed
     * order. When RuntimeFlags.branchFlag is false, each matched branch returns after its work;
     * when it is true, checking continues down the list, and any key still not handled reaches
     * applyCollectionProperty() at the end.
     */
    public void servicePropertyChanged(String serviceName, String key, String value) {
        boolean branchFlag = RuntimeFlags.branchFlag;
        // Logs every change, including its value, at INFO level.
        logger.info(serviceName + stringTable[72] + key + stringTable[77] + value);
        // Memory switch: on starts the instance-count applier; off stops it and stops the
        // operations collector.
        if (stringTable[29].equals(key)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setMemoryEnabled(StringUtils.parseBoolean(value, false));
            // Reads the flag back from MonitorConfigUtil after setting it; parseBoolean gets false
            // as its fallback argument.
            if (com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMemoryEnabled()) {
                this.instanceCountMonitor.start();
                if (!branchFlag) return;
            }
            this.instanceCountMonitor.stop();
            agentOperations.getCollector().stop();
            if (!branchFlag) return;
        }
        // Monitoring switch: off stops collection and clears the collector cache; on pauses
        // collection and may publish an event.
        if (stringTable[28].equals(key)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setMonitoringEnabled(StringUtils.parseBoolean(value, false));
            if (!com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMonitoringEnabled()) {
                MemoryMonitor.stopCollection();
                agentOperations.getCollector().clearCache();
                if (!branchFlag) return;
            }
            // A disabled kernel keeps the enabled flag set in MonitorConfigUtil but skips the
            // pause and the event.
            if (AgentKernel.getInstance().isDisabled()) return;
            if (!com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isMonitoringEnabled()) return;
            MemoryMonitor.pauseCollection();
            // The INFO memory event with subtype stringTable[76] is published only when
            // ObjectMemoryMonitor.trackingEnabled is false.
            if (ObjectMemoryMonitor.trackingEnabled) return;
            String message = stringTable[73];
            logger.info(message);
            this.sendMemoryEvent(message, stringTable[76]);
            if (!branchFlag) return;
        }
        // Structure switch: on starts memoryCollector; off stops it and flushes the collector
        // cache.
        if (stringTable[16].equals(key)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setStructureEnabled(StringUtils.parseBoolean(value, false));
            if (com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.isStructureEnabled()) {
                this.memoryCollector.start();
                if (!branchFlag) return;
            }
            this.memoryCollector.stop();
            agentOperations.getCollector().flushCache();
            if (!branchFlag) return;
        }
        // A new sample limit is stored directly in MemoryMonitor, with
        // MemoryMonitor.defaultSampleLimit as the fallback argument.
        if (stringTable[51].equals(key)) {
            MemoryMonitor.sampleLimit = StringUtils.parseInt(value, MemoryMonitor.defaultSampleLimit);
            if (!branchFlag) return;
        }
        if (stringTable[49].equals(key)) {
            // The value is in megabytes; the 1024L factor makes the product a long, so a value of
            // 512 gives 512 * 1024 * 1024 = 536870912 bytes, and values above 2047 do not overflow
            // int.
            MemoryMonitor.maxHeapBytes = StringUtils.parseInt(value, MemoryMonitor.maxHeapMb) * 1024L * 1024;
            if (!branchFlag) return;
        }
        if (stringTable[62].equals(key)) {
            MemoryMonitor.collecting = StringUtils.parseBoolean(value, false);
            if (!branchFlag) return;
        }
        // Turning reporting on flushes MemoryMonitor at once; turning it off only stores the flag
        // and returns.
        if (stringTable[37].equals(key)) {
            MemoryMonitor.reportingEnabled = StringUtils.parseBoolean(value, false);
            if (!MemoryMonitor.reportingEnabled) return;
            MemoryMonitor.flush();
            if (!branchFlag) return;
        }
        if (stringTable[27].equals(key)) {
            // A blank value is ignored; any other value is handed as-is to the instance-count
            // applier for tracking.
            if (StringUtils.isBlank(value)) return;
            this.instanceCountMonitor.track(value);
            if (!branchFlag) return;
        }
        if (stringTable[17].equals(key)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setDetailEnabled(StringUtils.parseBoolean(value, false));
            if (!branchFlag) return;
        }
        // The same window, with a fallback of 500000, goes to both MemoryMonitor and the config
        // applier so the two stay in step.
        if (stringTable[64].equals(key)) {
            int window = StringUtils.parseInt(value, 500000);
            MemoryMonitor.setPendingWindow(window);
            memoryMonitor.setTrackingWindow(window);
            if (!branchFlag) return;
        }
        if (stringTable[25].equals(key)) {
            // The same pattern as the window above: one limit, fallback 500000, written to
            // MemoryMonitor as its pending limit and to the applier as its sample rate.
            int limit = StringUtils.parseInt(value, 500000);
            MemoryMonitor.setPendingLimit(limit);
            memoryMonitor.setSampleRate(limit);
            if (!branchFlag) return;
        }
        if (stringTable[74].equals(key)) {
            // The collection interval is written directly, with MemoryMonitor.defaultInterval as
            // the fallback argument.
            MemoryMonitor.interval = StringUtils.parseInt(value, MemoryMonitor.defaultInterval);
            if (!branchFlag) return;
        }
        if (stringTable[58].equals(key)) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setTrackingEnabled(StringUtils.parseBoolean(value, false));
            if (!branchFlag) return;
        }
        if (stringTable[63].equals(key)) {
            // The value is a list of object id and seconds pairs; see startTimedMonitoring().
            this.startTimedMonitoring(value);
            if (!branchFlag) return;
        }
        if (stringTable[57].equals(key)) {
            // The same pair format as above, but each pair schedules a content dump instead of
            // accessor tracking.
            this.startTimedSampling(value);
            if (!branchFlag) return;
        }
        if (stringTable[46].equals(key)) {
            this.applyObjectIds(value);
            if (!branchFlag) return;
        }
        if (stringTable[33].equals(key)) {
            // The current poll interval is passed as the fallback, so a value that falls back
            // keeps the previous setting.
            MemoryMonitor.pollIntervalMillis = StringUtils.parseInt(value, MemoryMonitor.pollIntervalMillis);
            if (!branchFlag) return;
        }
        if (stringTable[43].equals(key)) {
            // Both MemoryLimits defaults below also serve as fallbacks in applyCollectionLimits(),
            // so changing them changes how later limit strings are parsed.
            MemoryLimits.defaultPrimaryLimit = StringUtils.parseInt(value, MemoryLimits.defaultPrimaryLimit);
            if (!branchFlag) return;
        }
        if (stringTable[31].equals(key)) {
            MemoryLimits.defaultSecondaryLimit = StringUtils.parseInt(value, MemoryLimits.defaultSecondaryLimit);
            if (!branchFlag) return;
        }
        // This key and the keys at the other isDisabled() checks are handled only while the kernel
        // is enabled. Otherwise the key falls through every later check and reaches
        // applyCollectionProperty(), which does not match it and returns without effect.
        if (!AgentKernel.getInstance().isDisabled() && stringTable[39].equals(key)) {
            this.applyCollectionLimits(value);
            if (!branchFlag) return;
        }
        if (stringTable[60].equals(key)) {
            // Written straight into static fields of other classes, each with its current value as
            // the fallback argument.
            ContentSummaryManager.maxSummaries = StringUtils.parseInt(value, ContentSummaryManager.maxSummaries);
            if (!branchFlag) return;
        }
        if (stringTable[21].equals(key)) {
            TransactionMonitorConfig.threshold = StringUtils.parseInt(value, TransactionMonitorConfig.threshold);
            if (!branchFlag) return;
        }
        if (stringTable[23].equals(key)) {
            TransactionMonitorConfig.sizeLimit = StringUtils.parseInt(value, TransactionMonitorConfig.sizeLimit);
            if (!branchFlag) return;
        }
        if (stringTable[75].equals(key)) {
            // stringTable[75] updates the library filter and stringTable[78] the class filter; see
            // applyClassFilter().
            this.applyClassFilter(value, false);
            if (!branchFlag) return;
        }
        if (stringTable[78].equals(key)) {
            this.applyClassFilter(value, true);
            if (!branchFlag) return;
        }
        if (stringTable[22].equals(key)) {
            // Only stored here; it is acted on the next time refreshCollections() runs.
            this.collectionEnabled = StringUtils.parseBoolean(value, false);
            if (!branchFlag) return;
        }
        if (!AgentKernel.getInstance().isDisabled() && stringTable[48].equals(key)) {
            // Instance rules have exactly three parts; see addInstanceRule().
            this.addInstanceRule(value);
            if (!branchFlag) return;
        }
        if (stringTable[71].equals(key)) {
            // The whole list replaces nothing here; it is registered as a set through
            // CollectionClassRegistry.register().
            this.applyCollectionSet(value);
            if (!branchFlag) return;
        }
        if (stringTable[24].equals(key)) {
            TransactionMonitorConfig.enabled = StringUtils.parseBoolean(value, false);
            if (!branchFlag) return;
        }
        if (stringTable[42].equals(key)) {
            // The applier's level, object count and object limit use fallbacks of 1, 200 and
            // MemoryConfigApplier.sampleLimit.
            memoryMonitor.setLevel(StringUtils.parseInt(value, 1));
            if (!branchFlag) return;
        }
        if (stringTable[61].equals(key)) {
            memoryMonitor.setMaxObjects(StringUtils.parseInt(value, 200));
            if (!branchFlag) return;
        }
        if (stringTable[54].equals(key)) {
            memoryMonitor.setObjectLimit(StringUtils.parseInt(value, MemoryConfigApplier.sampleLimit));
            if (!branchFlag) return;
        }
        if (stringTable[50].equals(key)) {
            // A new limit for TransactionContinuationInterceptor, with a fallback of 20.
            TransactionContinuationInterceptor.maxEntries = StringUtils.parseInt(value, 20);
            if (!branchFlag) return;
        }
        if (stringTable[35].equals(key)) {
            // Goes through the setter, with the applier's defaultLimit as fallback, whereas the
            // next key writes the applier's limit field directly with its current value as
            // fallback.
            int maxClasses = StringUtils.parseInt(value, this.instanceCountMonitor.defaultLimit);
            this.instanceCountMonitor.setLimit(maxClasses);
            if (!branchFlag) return;
        }
        if (stringTable[38].equals(key)) {
            this.instanceCountMonitor.limit = StringUtils.parseInt(value, this.instanceCountMonitor.limit);
            if (!branchFlag) return;
        }
        if (!AgentKernel.getInstance().isDisabled() && stringTable[18].equals(key)) {
            this.addTimedRule(value);
            if (!branchFlag) return;
        }
        if (!AgentKernel.getInstance().isDisabled() && stringTable[47].equals(key)) {
            this.applyRuleEntry(value);
            if (!branchFlag) return;
        }
        // Any key not matched above is tried against the collection and object-monitor keys.
        this.applyCollectionProperty(value, key);
    }

    /**
     * Same effect as turning the monitoring property on, without the kernel check and without the
     * memory event.
     */
    public static void enableCollection() {
        com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil.setMonitoringEnabled(true);
        MemoryMonitor.pauseCollection();
    }

    /**
     * Expects two parts, a name and the name it maps to, which are added to the operations mapper.
     */
    private void applyRuleEntry(String ruleEntry) {
        if (StringUtils.isBlank(ruleEntry)) return;
        try {
            String[] parts = StringSplitter.split(ruleEntry, "");
            if (null == parts) return;
            if (parts.length <= 0) return;
            String name = parts[0];
            // A split with only one part throws ArrayIndexOutOfBoundsException here; the catch
            // logs the entry as an error and nothing is added.
            String mappedName = parts[1];
            agentOperations.getMapper().addMapping(name, mappedName);
            return;
        }
        catch (Exception exception) {
            logger.error(stringTable[8] + ruleEntry + stringTable[67]);
        }
    }

    /**
     * Expects three parts: metric name, metric type and a minute count, handed to the sizer's
     * timed capture.
     */
    private void addTimedRule(String timedRule) {
        if (StringUtils.isBlank(timedRule)) return;
        try {
            String[] parts = StringSplitter.split(timedRule, "");
            if (null == parts) return;
            if (parts.length <= 0) return;
            String metricName = parts[0];
            String metricType = parts[1];
            // A split with fewer than three parts throws on the index here or above, and the catch
            // logs the rule instead of starting a capture.
            int numMinutes = StringUtils.toInt(parts[2]);
            agentOperations.getSizer().startTimedCapture(metricName, metricType, numMinutes);
            return;
        }
        catch (Exception exception) {
            logger.error(stringTable[8] + timedRule + stringTable[67]);
        }
    }

    /**
     * Splits a class-name list and registers it as a set; any Throwable from splitting or
     * registration is logged with the input.
     */
    private void applyCollectionSet(String classNameList) {
        if (StringUtils.isBlank(classNameList)) return;
        try {
            String[] classNames = StringSplitter.split(classNameList, "");
            if (null == classNames) return;
            if (classNames.length <= 0) return;
            // Duplicate names collapse into one entry of the set.
            HashSet classNameSet = new HashSet(classNames.length);
            classNameSet.addAll(CollectionUtils.asList(classNames));
            CollectionClassRegistry.register(classNameSet);
            return;
        }
        catch (Throwable throwable) {
            logger.error(stringTable[8] + classNameList + stringTable[79]);
        }
    }

    /**
     * Handles the keys that take a list of names, plus the collection switch and the three
     * ObjectMemoryMonitor keys; a blank value is ignored for every key.
     */
    private void applyCollectionProperty(String value, String key) {
        boolean branchFlag = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(value)) {
            return;
        }
        try {
            // The value is split before the key is checked, so boolean and numeric keys below are
            // split too, though only the list keys use the result.
            String[] names = StringSplitter.split(value, "");
            if (stringTable[41].equals(key)) {
                // Each list key replaces one name list in CollectionMemoryMonitor with the split
                // names.
                CollectionMemoryMonitor.setQueueNames(names);
                if (!branchFlag) return;
            }
            if (stringTable[55].equals(key)) {
                CollectionMemoryMonitor.setMapNames(names);
                if (!branchFlag) return;
            }
            if (stringTable[66].equals(key)) {
                CollectionMemoryMonitor.setSetNames(names);
                if (!branchFlag) return;
            }
            if (stringTable[44].equals(key)) {
                CollectionMemoryMonitor.setListNames(names);
                if (!branchFlag) return;
            }
            if (stringTable[19].equals(key)) {
                CollectionMemoryMonitor.setCollectionNames(names);
                if (!branchFlag) return;
            }
            if (stringTable[26].equals(key)) {
                CollectionMemoryMonitor.setIteratorNames(names);
                if (!branchFlag) return;
            }
            if (stringTable[65].equals(key)) {
                CollectionMemoryMonitor.setSizeNames(names);
                if (!branchFlag) return;
            }
            if (stringTable[40].equals(key)) {
                CollectionMemoryMonitor.setEntryNames(names);
                if (!branchFlag) return;
            }
            // Same key and effect as the collectionEnabled check in servicePropertyChanged().
            if (stringTable[22].equals(key)) {
                this.collectionEnabled = StringUtils.parseBoolean(value, false);
                if (!branchFlag) return;
            }
            // For the three object keys, an existing collector receives the raw key and value
            // through apply(); without one, the matching static field on ObjectMemoryMonitor is
            // written directly.
            if (stringTable[34].equals(key)) {
                ObjectMemoryMonitor objectMemoryMonitor = MemoryMonitor.getCollector();
                if (objectMemoryMonitor != null) {
                    objectMemoryMonitor.apply(key, value);
                    if (branchFlag) {
                        ObjectMemoryMonitor.trackingEnabled = StringUtils.parseBoolean(value, false);
                    }
                } else {
                    ObjectMemoryMonitor.trackingEnabled = StringUtils.parseBoolean(value, false);
                }
                if (!branchFlag) return;
            }
            if (stringTable[32].equals(key)) {
                ObjectMemoryMonitor objectMemoryMonitor = MemoryMonitor.getCollector();
                if (objectMemoryMonitor != null) {
                    objectMemoryMonitor.apply(key, value);
                    if (branchFlag) {
                        ObjectMemoryMonitor.limit = StringUtils.parseInt(value, ObjectMemoryMonitor.limit);
                    }
                } else {
                    ObjectMemoryMonitor.limit = StringUtils.parseInt(value, ObjectMemoryMonitor.limit);
                }
                if (!branchFlag) return;
            }
            // Any key not matched above returns here without effect.
            if (!stringTable[45].equals(key)) return;
            ObjectMemoryMonitor objectMemoryMonitor = MemoryMonitor.getCollector();
            if (objectMemoryMonitor != null) {
                objectMemoryMonitor.apply(key, value);
                if (!branchFlag) return;
            }
            // Reached without a collector, or with one when branchFlag is set; the current
            // windowLimit is the fallback argument.
            ObjectMemoryMonitor.windowLimit = StringUtils.parseInt(value, ObjectMemoryMonitor.windowLimit);
            return;
        }
        catch (Throwable throwable) {
            logger.error(stringTable[8] + value + stringTable[81] + key + stringTable[80]);
        }
    }

    /**
     * Parses a three-part rule of metric name, metric type and minutes and starts a timed capture
     * on the collector.
     */
    private void addInstanceRule(String instanceRule) {
        if (StringUtils.isBlank(instanceRule)) return;
        try {
            String[] parts = StringSplitter.split(instanceRule, "");
            // Any count other than three skips this block and is logged as a warning below.
            if (null != parts && parts.length == 3) {
                String metricName = parts[0];
                String metricType = parts[1];
                // A blank name or type is logged at INFO level and dropped.
                if (StringUtils.isBlank(metricName) || StringUtils.isBlank(metricType)) {
                    logger.info(stringTable[7] + metricName + stringTable[11] + metricType + stringTable[10]);
                    return;
                }
                // Names starting with the stringTable[14] prefix are refused and logged.
                if (metricName.startsWith(stringTable[14])) {
                    logger.info(stringTable[5]);
                    return;
                }
                // A type equal to stringTable[15] is replaced by stringTable[12] before use.
                if (stringTable[15].equals(metricType)) {
                    metricType = stringTable[12];
                }
                // For parts {"X", "Y", "10"} this calls startTimedCapture("X", "Y", 10); a
                // non-numeric third part throws NumberFormatException, which the catch logs.
                int numMinutes = Integer.parseInt(parts[2]);
                logger.info(stringTable[4] + metricName + stringTable[11] + metricType + stringTable[2] + numMinutes + stringTable[6]);
                agentOperations.getCollector().startTimedCapture(metricName, metricType, numMinutes);
                if (!RuntimeFlags.branchFlag) return;
            }
            // Reached when the part count is wrong, or after a capture when branchFlag is set.
            logger.warn(stringTable[9] + instanceRule + stringTable[3]);
        }
        catch (Throwable throwable) {
            logger.error(stringTable[8] + instanceRule + stringTable[13]);
        }
    }

    /**
     * Publishes one INFO event of type MEMORY, time-stamped with Clock.now() and given a new map
     * from CollectionUtils.newMap(), through the static event service; that service is set in
     * start().
     */
    private void sendMemoryEvent(String summary, String subType) {
        AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.INFO,
                EventType.MEMORY, CollectionUtils.newMap(), summary);
        agentEventData.setSubType(subType);
        eventService.publishEvent(agentEventData);
    }

    /**
     * forClasses true replaces the applier's class list and false replaces its library list;
     * either way the names are passed as a set.
     */
    private void applyClassFilter(String nameList, boolean forClasses) {
        boolean branchFlag = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(nameList)) {
            return;
        }
        try {
            String[] names = StringSplitter.split(nameList, "");
            // Duplicate names collapse; the loop stops after the first name when branchFlag is
            // set.
            HashSet nameSet = new HashSet(names.length);
            int count = names.length;
            int index = 0;
            while (index < count) {
                String name = names[index];
                nameSet.add(name);
                if (branchFlag) break;
                ++index;
            }
            if (forClasses) {
                memoryMonitor.setMemorySizeClasses(nameSet);
                if (!branchFlag) return;
            }
            memoryMonitor.setMemorySizeLibs(nameSet);
            return;
        }
        catch (Exception exception) {
            logger.error(stringTable[68], exception);
        }
    }

    /**
     * Schedules one content summary per object id in the list.
     */
    private void applyObjectIds(String objectIdList) {
        boolean branchFlag = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(objectIdList)) {
            return;
        }
        try {
            String[] objectIds = StringSplitter.split(objectIdList, "");
            int count = objectIds.length;
            int index = 0;
            while (index < count) {
                String objectId = objectIds[index];
                // Ids are handled in order, so a non-numeric id throws NumberFormatException after
                // the earlier ids were already scheduled; the catch logs the error and the rest
                // are skipped.
                agentOperations.getCollector().scheduleContentSummary(Long.parseLong(objectId), stringTable[1], 0L, -1L);
                if (branchFlag) break;
                ++index;
            }
            return;
        }
        catch (Exception exception) {
            logger.error(stringTable[0], exception);
        }
    }

    /**
     * Expects a size and a count per hour and records them as a size range on the collector.
     */
    private void applyCollectionLimits(String limits) {
        if (StringUtils.isBlank(limits)) return;
        try {
            String[] parts = StringSplitter.split(limits, "");
            if (null != parts && parts.length > 0) {
                // Each part is parsed with the matching MemoryLimits default as fallback; a
                // one-part split throws on parts[1], and the catch logs it.
                int size = StringUtils.parseInt(parts[0], MemoryLimits.defaultPrimaryLimit);
                int numTimesPerHour = StringUtils.parseInt(parts[1], MemoryLimits.defaultSecondaryLimit);
                agentOperations.getCollector().recordSizeRange(size, numTimesPerHour);
                if (!RuntimeFlags.branchFlag) return;
            }
            // A null or empty split is logged as a warning; with branchFlag set, this line also
            // runs after a successful call.
            logger.warn(stringTable[85] + limits + stringTable[84] + stringTable[87]);
            return;
        }
        catch (Throwable throwable) {
            logger.error(stringTable[86], throwable);
        }
    }

    /**
     * Takes a list of entries, each an object id and a number of seconds, and schedules accessor
     * tracking for each id.
     */
    public void startTimedMonitoring(String objectDurations) {
        boolean branchFlag = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(objectDurations)) {
            return;
        }
        try {
            String[] entries = StringSplitter.split(objectDurations.trim(), "");
            int count = entries.length;
            int index = 0;
            while (index < count) {
                String entry = entries[index];
                String[] entryParts = StringSplitter.split(entry.trim(), "");
                // Seconds become milliseconds, so id 42 with 30 seconds gives
                // scheduleAccessors(42, stringTable[70], 30000, -1L). The product is an int, so
                // more than 2147483 seconds overflows, and a bad entry stops the loop after the
                // entries already scheduled.
                agentOperations.getCollector().scheduleAccessors(Long.parseLong(entryParts[0].trim()), stringTable[70], Integer.parseInt(entryParts[1].trim()) * 1000, -1L);
                if (branchFlag) break;
                ++index;
            }
            return;
        }
        catch (Throwable throwable) {
            logger.error(stringTable[69], throwable);
        }
    }

    /**
     * Same entry format and parsing as startTimedMonitoring(), but each id gets a content dump.
     */
    public void startTimedSampling(String objectDurations) {
        boolean branchFlag = RuntimeFlags.branchFlag;
        if (StringUtils.isBlank(objectDurations)) {
            return;
        }
        try {
            String[] entries = StringSplitter.split(objectDurations.trim(), "");
            int count = entries.length;
            int index = 0;
            while (index < count) {
                String entry = entries[index];
                String[] entryParts = StringSplitter.split(entry.trim(), "");
                // For id 42 with 30 seconds this calls scheduleContentDump(42, stringTable[82],
                // 30000, -1L); the same int overflow limit and stop-on-error order apply.
                agentOperations.getCollector().scheduleContentDump(Long.parseLong(entryParts[0].trim()), stringTable[82], Integer.parseInt(entryParts[1].trim()) * 1000, -1L);
                if (branchFlag) break;
                ++index;
            }
            return;
        }
        catch (Throwable throwable) {
            logger.error(stringTable[83], throwable);
        }
    }

    /**
     * Alters only a one-character input, XORing that single char with 30; longer inputs come back
     * as their plain char array.
     */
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
        // Works in place on the array passed in; index i uses key slot i % 5, so index 5 reuses
        // the key of index 0.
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
            // XOR is its own inverse, so applying the same key sequence twice restores the
            // original chars.
            arrc3[n3] = (char) (c ^ n5);
            n += 0;
            ++n2;
        }
        return new String(arrc2).intern();
    }

}
