/*
 * Runs the agent's JMX metrics collection and keeps it in step with configuration.
 * setServiceContext must come first, because it fixes the scheduler and the GC log handler.
 * configure then loads properties into shared static settings and registers for property and XML
 * changes. start builds, in order, the app-server component, the JVM metrics collector with its
 * fixed-rate collection task, the memory monitor and the periodic refresher. Started components
 * live in a copy-on-write list; stop shuts them down and clears it, and property changes are
 * forwarded through it. XML changes rebuild bean filter lists that are published to static fields
 * of other classes.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.ServerRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.MemoryStatsProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AttributeConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.BeanFilter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxResetTask;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxRuleLoader;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.PeriodicRefresher;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

/**
 * JMX service: starts the main metrics collector, the app server service and monitor, the memory monitor,
 * and reacts to property and XML configuration changes.
 */
public class JmxService2 extends JmxService implements ServicePropertyListener, ConfigListener
{

    /**
     * Instance field initializers run after class initialization has finished, so the string table
     * is already filled when this index is read.
     */
    private final Logger logger = Logger.getLogger(strings[30]);

    /**
     * Static initializers run in textual order, so this value is computed before the string table
     * below and is ready when basePath uses it.
     */
    public static final String baseName = decode(prepare(""));

    /**
     * Lookup table of 52 entries, filled once in the static block. Log messages, property keys,
     * XML element names and the service name used in this class are all read from it by index.
     */
    private static final String[] strings;

    static {
        // Each entry goes through prepare and then decode. The table is assigned to the final
        // field only after every slot is filled.
        String[] decoded = new String[52];
        decoded[0] = decode(prepare(""));
        decoded[1] = decode(prepare(""));
        decoded[2] = decode(prepare(""));
        decoded[3] = decode(prepare(""));
        decoded[4] = decode(prepare(""));
        decoded[5] = decode(prepare(""));
        decoded[6] = decode(prepare(""));
        decoded[7] = decode(prepare(""));
        decoded[8] = decode(prepare(""));
        decoded[9] = decode(prepare(""));
        decoded[10] = decode(prepare(""));
        decoded[11] = decode(prepare(""));
        decoded[12] = decode(prepare(""));
        decoded[13] = decode(prepare(""));
        decoded[14] = decode(prepare(""));
        decoded[15] = decode(prepare(""));
        decoded[16] = decode(prepare(""));
        decoded[17] = decode(prepare(""));
        decoded[18] = decode(prepare(""));
        decoded[19] = decode(prepare(""));
        decoded[20] = decode(prepare(""));
        decoded[21] = decode(prepare(""));
        decoded[22] = decode(prepare(""));
        decoded[23] = decode(prepare(""));
        decoded[24] = decode(prepare(""));
        decoded[25] = decode(prepare(""));
        decoded[26] = decode(prepare(""));
        decoded[27] = decode(prepare(""));
        decoded[28] = decode(prepare(""));
        decoded[29] = decode(prepare(""));
        decoded[30] = decode(prepare(""));
        decoded[31] = decode(prepare(""));
        decoded[32] = decode(prepare(""));
        decoded[33] = decode(prepare(""));
        decoded[34] = decode(prepare(""));
        decoded[35] = decode(prepare(""));
        decoded[36] = decode(prepare(""));
        decoded[37] = decode(prepare(""));
        decoded[38] = decode(prepare(""));
        decoded[39] = decode(prepare(""));
        decoded[40] = decode(prepare(""));
        decoded[41] = decode(prepare(""));
        decoded[42] = decode(prepare(""));
        decoded[43] = decode(prepare(""));
        decoded[44] = decode(prepare(""));
        decoded[45] = decode(prepare(""));
        decoded[46] = decode(prepare(""));
        decoded[47] = decode(prepare(""));
        decoded[48] = decode(prepare(""));
        decoded[49] = decode(prepare(""));
        decoded[50] = decode(prepare(""));
        decoded[51] = decode(prepare(""));
        strings = decoded;
    }

    /**
     * Joins a decoded prefix, the platform file separator and baseName. baseName is declared
     * earlier, so it is already set when this initializer runs.
     */
    public static final String basePath = decode(prepare("")) + File.separator + baseName;

    /**
     * Assigned in setServiceContext; configure, start and most other methods dereference it, so
     * that call must come first.
     */
    private ServiceContext2 serviceContext;
    private Scheduler scheduler;
    private Map<String, String> config;
    private ConfigData configData;
    /**
     * Set at the start of start() and passed to the components built there; volatile so later
     * readers see the value from the starting thread.
     */
    private volatile AgentContext kernelContext;

    /**
     * Created over the kernel's logs directory and passed to the metrics collector.
     */
    private GcListener logHandler;

    /**
     * Started components, in the order start adds them. stop shuts them down and clears the list,
     * and property changes are forwarded to each entry. Copy-on-write, so forwarding can iterate
     * while start or stop changes the list.
     */
    private final List<JmxServiceApi> components = new CopyOnWriteArrayList<JmxServiceApi>();

    private JvmMetricsCollector mainService;
    /**
     * The app-server component. It is created only when the app-server setting is on, and both the
     * refresher and the refresh property use it.
     */
    private com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxService configListener;

    private MemoryMonitor jmxMonitor;
    /**
     * Handle of the periodic collection task, kept so stop can cancel it.
     */
    private volatile ScheduledTask startFuture;
    private final JavaAgent javaAgent = JavaAgent.getInstance();

    /**
     * Set while hot-disabled; property changes received meanwhile are queued until {@link #hotEnable()}.
     */
    private volatile boolean hotDisabled;

    /**
     * Static copy of getName(), written in setServiceContext.
     */
    public static String serviceName;

    /**
     * Latest one-off reset task; each scheduleReset overwrites it.
     */
    private ScheduledTask resetFuture;
    /**
     * One-entry property maps queued while hot-disabled, in arrival order, and replayed and
     * cleared by hotEnable.
     */
    private final List<Map<String, String>> pendingConfigs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * These four static values start as null. Each is written directly by servicePropertyChanged
     * when its own key changes.
     */
    public static volatile String propertyOne = null;
    public static volatile String propertyTwo = null;
    public static volatile String propertyThree = null;
    public static volatile String propertyFour = null;

    private PeriodicRefresher appServerMonitor;
    /**
     * Recreated on every start and filled in allServicesStarted when an instrumentation service
     * exists.
     */
    private ServerRegistry serverRegistry;
    /**
     * Created lazily by registerObject; volatile so the double-checked creation publishes a fully
     * built instance.
     */
    private volatile DeferredMBeanRegistrar objectRegistry;

    /**
     * Returns the service name.
     */
    public String getName() {
        // The same table entry is the name used for both listener registrations in configure.
        return strings[29];
    }

    /**
     * Set the service context
     *
     * @param serviceContext
     */
    public void setServiceContext(ServiceContext2 serviceContext) {
        this.serviceContext = serviceContext;
        serviceName = getName();
        // The scheduler comes from the shared agent configuration. Collection, reset and refresher
        // tasks all run on it.
        scheduler = AgentConfiguration.getScheduler();

        logHandler = new GcListener(serviceContext.getKernel().getLogsDir());
        // Publishing the handler lets other agent code share this same instance.
        AgentConfiguration.setLogHandler(logHandler);
    }

    /**
     * Configures this service from the given configuration data.
     *
     * @param cfg
     * @throws ConfigurationException
     */
    public void configure(ConfigData cfg) throws ConfigurationException {

        // Read once, so the whole method uses one value of the control flag.
        final boolean flag = RuntimeFlags.controlFlag;

        // Properties are stored before the XML filters are applied and before any setting is
        // parsed from them; onConfigChanged ignores a null XML config.
        this.config = cfg.getProperties();
        onConfigChanged(cfg.getXmlConfig());
        this.configData = cfg;

        // Both switches pass true as the default to the parser, while extendedMode below passes
        // false.
        AgentSettings.enabled = StringUtils.parse(this.config.get(strings[6]), true);
        AgentSettings.appServerEnabled = StringUtils.parse(this.config.get(strings[49]), true);

        if (!AgentSettings.enabled) {
            logger.info(strings[47]);
        }
        // Interval routing: if the key at index 16 is present, its value is parsed with 80 as the
        // default. Otherwise the key at index 13 is parsed with the same default, for example when
        // only key 13 is set to 120.
        final String intervalValue = this.config.get(strings[16]);
        if (intervalValue != null) {
            AgentSettings.configuredInterval = StringUtils.parse(intervalValue, 80);
            if (flag) {
                RuntimeFlags.toggle = !RuntimeFlags.toggle;
                AgentSettings.configuredInterval = StringUtils.parse(this.config.get(strings[13]), 80);
            }
        }
        else {
            AgentSettings.configuredInterval = StringUtils.parse(this.config.get(strings[13]),
                    80);
        }
        // Collection period in seconds, since startMainService schedules with
        // AgentTimeUnit.SECONDS; the default passed is 60.
        AgentSettings.schedulePeriod = StringUtils.parse(this.config.get(strings[50]),
                60);
        AgentSettings.refreshInterval = StringUtils.parse(this.config.get(strings[27]), 15);
        AgentSettings.extendedMode = StringUtils.parse(this.config.get(strings[28]), false);
        AgentSettings.retryLimit = StringUtils.parse(this.config.get(strings[20]), 5);

        // register global property change listeners
        final String[] filters = {
                strings[46],
                strings[51],
                strings[6],
                strings[28],
                strings[27],
                strings[48],
                strings[11],
                strings[18],
                strings[25],
                strings[24],
                strings[17],
                strings[21],
                strings[10],
                strings[7],
                strings[20],
                strings[15],
                strings[14],
                strings[12],
                strings[22],
                strings[8],
                strings[16],
                strings[13],
                strings[19],
        };
        // The list holds the keys handled inline in servicePropertyChanged and also keys at
        // indexes 46, 51 and 48, which match no inline branch and so go straight to the
        // components.
        serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(strings[29], filters, this);

        // register XML config change listener
        serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(strings[29], this);
    }

    /**
     * Starts the service components.
     *
     * @throws com.fenvetra.ee.agent.appagent.kernel.spi.StartException
     *
     */
    public void start() throws StartException {
        // The service context must also implement the SPI AgentContext, or this cast fails and
        // start throws before any component exists.
        this.kernelContext = (AgentContext)((com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext) serviceContext).getKernelContext();
        // Order matters: the refresher needs the app-server component's registry, and the memory
        // monitor takes its handle from the collector, which getServiceHandle reads as null until
        // startMainService assigns it.
        startAppServerService();
        startMainService();
        startMemoryMonitor();
        startAppServerMonitor();
    }

    private void startAppServerMonitor(){
        // A present instrumentation service is passed on to the refresher as a boolean.
        final InstrumentationContext instrData =
                (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        this.serverRegistry = new ServerRegistry();
        // Built over the app-server component's registry and scheduled on the shared scheduler,
        // then registered with the kernel.
        appServerMonitor = new PeriodicRefresher(configListener.getRegistry(), configListener, scheduler, instrData != null);
        AgentKernel3.register(appServerMonitor);
    }

    private void startMainService() {
        try {
            // The runtime-version check from JavaAgent is handed to the collector.
            final boolean beforeRuntime7 = javaAgent.isBeforeRuntime7();
            this.mainService = new JvmMetricsCollector(kernelContext, this.config, this.logHandler,
                    (com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext) this.serviceContext, beforeRuntime7);
            // Adding it here means stop shuts it down after the app-server component, which start
            // added first.
            this.components.add(mainService);

            // periodic collection, first run shortly after one period
            startFuture = scheduler.scheduleAtFixedRate(new CollectionTask(this, mainService, strings[4], null),
                    AgentSettings.schedulePeriod + 5, AgentSettings.schedulePeriod, AgentTimeUnit.SECONDS);

            logger.info(strings[1]
                    + AgentSettings.schedulePeriod
                    + strings[3]);

        }
        catch (Throwable e) {
            // Any failure is logged and start continues. If the constructor threw, mainService
            // keeps its earlier value and nothing new is added or scheduled.
            logger.warn(strings[2], e);
        }

    }

    private void startAppServerService() {
        try {
            // When this setting is off, no component is created and only the message at index 34
            // is logged.
            if (AgentSettings.appServerEnabled)  {
                logger.info(strings[31]);
                this.configListener = new com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxService(scheduler, kernelContext, this.config, serviceContext);
                // Registered under its own name so configuration data changes reach the component
                // directly, apart from this service's property listener.
                serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(strings[33], this.configListener);
                this.components.add(configListener);
                if (!RuntimeFlags.controlFlag) {
                    return;
                }
            }
            logger.info(strings[34]);
        }
        catch (Throwable e) {
            logger.warn(strings[32], e);
        }
    }

    /**
     * Called once all services are started; hands the instrumentation service, if any, to the registry and monitor.
     */
    public void allServicesStarted() {
        // Depends on start having run, because both the server registry and the refresher are
        // created there.
        final InstrumentationContext instrData =
                (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        if (null != instrData) {
            this.serverRegistry.register(instrData);
        }
        // The refresher is told again whether instrumentation exists, now that all services have
        // started.
        appServerMonitor.configure(null != instrData);
    }

    /**
     * Cancels the collection task and stops all components.
     *
     * @throws com.fenvetra.ee.agent.appagent.kernel.spi.StopException
     *
     */
    public void stop() throws StopException {
        final boolean flag = RuntimeFlags.controlFlag;

        // Passes true to cancel, then shuts components down in the order they were added.
        startFuture.cancel(true);
        for (JmxServiceApi component : components) {
            component.shutdown();

            if (flag) {
                break;
            }
        }
        // Clearing lets a later start, as in hotEnable, add fresh components without duplicates.
        // The memory monitor is kept, and startMemoryMonitor builds one only while the field is
        // null.
        this.components.clear();
    }

    /**
     * Hot update service property
     *
     * @param type  service name
     * @param key   property key
     * @param value new property value
     */
    public void servicePropertyChanged(String type, String key, String value) {
        // Read once and used for the whole dispatch below.
        final boolean firstFlag = RuntimeFlags.controlFlag;

        // Logs the service name, key and value joined by two table separators.
        logger.info(
                type
                        + strings[23]
                        + key + strings[26]
                        + value
        );

        // When the flag read at entry is false, the first matching branch leaves this block. The
        // key is then applied here and is neither forwarded to components nor queued.
        handled:
        {
            if (key.equals(strings[6])) {
                AgentSettings.enabled = StringUtils.parse(value, true);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[28])) {
                AgentSettings.extendedMode = StringUtils.parse(value, false);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[27])) {
                logger.warn(strings[9]);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[11])) {
                // A reset is scheduled only when the value parses as true; false passes no further
                // action.
                if (StringUtils.parse(value, false)) {
                    scheduleReset();
                }

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[18])) {
                // Scope used by reset tasks that run afterwards.
                JmxResetTask.resetScope = StringUtils.parseValue(value);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[25])) {
                // The handler's own default constants are passed as parser defaults.
                JmxOperationHandler.maxBeans = StringUtils.parse(value, JmxOperationHandler.DEFAULT_MAX_BEANS);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[24])) {
                JmxOperationHandler.maxAttributes = StringUtils.parse(value, JmxOperationHandler.DEFAULT_MAX_ATTRIBUTES);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[17])) {
                JmxService2.propertyOne = value;

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[21])) {
                JmxService2.propertyTwo = value;

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[10])) {
                JmxService2.propertyThree = value;

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[7])) {
                JmxService2.propertyFour = value;

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[8])) {
                // The converter's default threshold is passed when parsing.
                AttributeConverter.threshold = StringUtils.parse(value, AttributeConverter.DEFAULT_THRESHOLD);
                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[20])) {
                AgentSettings.retryLimit = StringUtils.parse(this.config.get(strings[20]), 5);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[15])) {
                // Parsed with 500 as the default.
                JmxRuleLoader.maxEntries = StringUtils.parse(value, 500);

                if (!firstFlag) {
                    break handled;
                }
            }
            if (key.equals(strings[12])) {
                if (StringUtils.parse(value, false)) {
                    // Refresh of the app-server component, done only when the value parses as
                    // true.
                    this.configListener.refresh();
                }

                if (!firstFlag) {
                    break handled;
                }
            }
            // The key at index 14 skips all handling: it is not applied, forwarded or queued.
            if (!key.equals(strings[14])) {
                if (key.equals(strings[22])) {
                    boolean active = StringUtils.parse(value, false);
                    // Turns the periodic refresher on or off.
                    appServerMonitor.setActive(active);

                    if (!firstFlag) {
                        break handled;
                    }
                }
                if (key.equals(strings[16])
                        || key.equals(strings[13])) {
                    // Both interval keys write the same setting, and the current interval is
                    // passed as the parser default.
                    AgentSettings.configuredInterval = StringUtils.parse(value, AgentSettings.configuredInterval);

                    if (!firstFlag) {
                        break handled;
                    }
                }
                if (key.equals(strings[19])) {
                    AgentSettings.strictMode = StringUtils.parse(value, false);

                    if (!firstFlag) {
                        break handled;
                    }
                }

                // Any other key is wrapped in a one-entry map. While hot-disabled, stop has
                // already cleared the component list, so the queued copy is what reaches the
                // components once hotEnable replays it.
                final Map<String, String> configData = new HashMap<String, String>(1);
                configData.put(key, value);
                if (hotDisabled) {
                    pendingConfigs.add(configData);
                }

                for (JmxServiceApi component : components) {
                    component.propertiesChanged(configData);

                    if (firstFlag) {
                        break;
                    }
                }
            }
        }
        if (RuntimeFlags.toggle) {
            RuntimeFlags.controlFlag = !firstFlag;
        }
    }

    /**
     * Returns true when reporting should be skipped: the config channel is not registered, reporting is
     * stopped, or the service is disabled.
     */
    private boolean skipReporting() {
        // Reporting is skipped when the channel is unregistered or told to stop reporting, checked
        // before the enabled setting.
        final IConfigurationChannel configManager = serviceContext.getKernel().getConfigManager().getIConfigChannel();
        if (!configManager.isRegistered() || configManager.isStopReportingData())
            return true;


        if (!AgentSettings.enabled) {
            // The debug message is built only when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0]);
            }
            return true;
        }

        return false;
    }

    public void onConfigChanged(ConfigChange change) {
        // configure passes the XML part of its data here, which may be null.
        if (change == null) {
            return;
        }

        // Operation filters are applied first. Each updater catches its own errors, so a bad
        // section in one does not stop the other.
        updateOperationFilters(change);

        updateRuleFilters(change);
    }

    private void updateRuleFilters(ConfigChange changeSet) {
        final boolean flag = RuntimeFlags.controlFlag;
        try {
            // A root that is not an Element raises ClassCastException, which the catch below logs.
            final Element rootElement = (Element) changeSet.getElement();
            final Element filtersElem = XmlUtil.getChild(rootElement, strings[37]);

            // A missing section leaves the current rule filters as they are.
            if (null == filtersElem) {
                return;
            }

            // Each child entry names a bean, a method and a regex. Entries lacking a bean name or
            // method are dropped, while the regex is passed on unchecked.
            final List<Element> filterElems = XmlUtil.getChildren(filtersElem, strings[42]);
            final List<BeanFilter> filters = new ArrayList<BeanFilter>();

            for (Element filterElem : filterElems) {
                final Map<String, String> attrs = XmlUtil.getAttributes(filterElem);
                final String beanname = attrs.get(strings[41]);
                final String method = attrs.get(strings[38]);
                final String regex = attrs.get(strings[40]);
                // Filters need a non-empty bean name and method
                if (!StringUtils.isEmpty(beanname) && !StringUtils.isEmpty(method)) {
                    BeanFilter filter = new BeanFilter(beanname, method, regex);
                    filters.add(filter);
                }

                if (flag) {
                    break;
                }
            }

            // Filters are published only when at least one entry survived, so an empty section
            // also keeps the previous list. A new list replaces the old one rather than being
            // merged into it.
            if (!filters.isEmpty()) {
                MBeanRuleRegistry.filters = filters;
            }
        }
        catch (Throwable e) {
            logger.error(strings[39], e);
        }
    }

    /**
     * Same parsing as updateRuleFilters, but it reads different element names and publishes to the
     * operation handler.
     */
    private void updateOperationFilters(ConfigChange changeSet) {
        final boolean flag = RuntimeFlags.controlFlag;
        try {
            final Element rootElement = (Element) changeSet.getElement();
            final Element filtersElem = XmlUtil.getChild(rootElement, strings[43]);

            if (null == filtersElem) {
                return;
            }

            final List<Element> filterElems = XmlUtil.getChildren(filtersElem, strings[44]);
            // Presized to the element count, the most entries that can survive.
            final List<BeanFilter> filters = new ArrayList<BeanFilter>(filterElems.size());

            for (Element filterElem : filterElems) {
                final Map<String, String> attrs = XmlUtil.getAttributes(filterElem);
                final String beanname = attrs.get(strings[41]);
                final String method = attrs.get(strings[38]);
                final String regex = attrs.get(strings[40]);
                // Filters need a non-empty bean name and method
                if (!StringUtils.isEmpty(beanname) && !StringUtils.isEmpty(method)) {
                    BeanFilter filter = new BeanFilter(beanname, method, regex);
                    filters.add(filter);
                }

                if (flag) {
                    break;
                }
            }

            // As with rule filters, an empty result keeps the previous list.
            if (!filters.isEmpty()) {
                JmxOperationHandler.beanFilters = filters;
            }
        }
        catch (Throwable e) {
            logger.error(strings[45], e);
        }
    }

    /**
     * Stops the service; property changes received afterwards are queued until {@link #hotEnable()}.
     */
    public void hotDisable() {
        // The flag is set in finally, so property changes start queueing even if stop threw.
        try {
            stop();
        }
        catch (com.fenvetra.ee.agent.appagent.kernel.spi.StopException e) {
            logger.error(strings[35], e);
        }
        finally {
            this.hotDisabled = true;
        }
    }

    /**
     * Restarts the service and replays the property changes queued while it was hot-disabled.
     */
    public void hotEnable() {
        final boolean flag = RuntimeFlags.controlFlag;
        try {
            // If start fails, the error is logged and the method returns. The finally block still
            // runs, so the flag is cleared and the queue is replayed to whatever components exist.
            start();
        }
        catch (com.fenvetra.ee.agent.appagent.kernel.spi.StartException e) {
            logger.error(strings[5], e);
            return;
        }
        finally {
            this.hotDisabled = false;
            try {
                // Replays queued changes in arrival order to each current component.
                for (Map<String, String> pendingConfig : pendingConfigs) {
                    for (JmxServiceApi jmxServiceApi : components) {
                        jmxServiceApi.propertiesChanged(pendingConfig);

                        if (flag) {
                            break;
                        }
                    }

                    if (flag) {
                        break;
                    }
                }
            }
            finally {
                // The inner finally empties the queue even if a component throws during replay.
                pendingConfigs.clear();
            }
        }
    }

    /**
     * Schedules a one-off reset task to run immediately.
     */
    public void scheduleReset() {
        try {
            // Built from the node context and node configuration of the service context.
            final JmxResetTask operationTask = new JmxResetTask(serviceContext.getNodeContext(),
                    serviceContext.getNodeConfig());
            // A zero-millisecond delay runs the reset as soon as the scheduler allows; any error
            // in building or scheduling it is logged.
            resetFuture = this.scheduler.schedule(operationTask, 0L, AgentTimeUnit.MILLISECONDS);
        }
        catch (Throwable e) {
            logger.error(strings[36], e);
        }
    }

    private void startMemoryMonitor() {
        // Built once, so hotEnable does not add a second monitor; it receives null if the
        // collector was never created.
        if (this.jmxMonitor == null) {
            this.jmxMonitor = new MemoryMonitor(this.serviceContext, getServiceHandle());
            this.jmxMonitor.start();
        }
    }

    public MemoryStatsProvider getServiceHandle() {
        // Taken from the collector's configuration; null until startMainService has assigned the
        // collector.
        return mainService != null ? mainService.getConfiguration() : null;
    }

    public JmxServiceApi getMainService() {
        return mainService;
    }

    public void registerObject(Object object, ObjectName objectName) {
        // Double-checked creation: the outer check avoids locking once the registrar exists, and
        // the inner check stops two threads from both creating one.
        if (objectRegistry == null) {
            synchronized (this) {
                if (objectRegistry == null) {
                    objectRegistry = new DeferredMBeanRegistrar();
                }
            }
        }
        // The registrar decides what happens with each object and name pair.
        objectRegistry.registerOrQueue(object, objectName);
    }

    private static char[] prepare(String s) {
        // toCharArray returns a new array, so the in-place change below does not touch the source
        // string.
        char[] c = s.toCharArray();
        // Only one-character inputs are XORed with '!' here; longer inputs pass through unchanged.
        if (c.length == 1) {
            c[0] ^= '!';
        }
        return c;
    }

    private static String decode(char[] cipher) {
        // XOR in place with a key that cycles through five values by index mod 5: index 0 uses 31,
        // index 1 uses 127, and index 6 uses 127 again.
        for (int i = 0; i < cipher.length; i++) {

            cipher[i] ^= (char) ((i % 5) == 0 ? 31 :
                    (i % 5) == 1 ? 127 :
                            (i % 5) == 2 ? 117 :
                                    (i % 5) == 3 ? 107 :
                                            33);
        }

        // Interning makes equal table entries share one instance.
        return new String(cipher).intern();
    }

    /**
     * Returns skipReporting's result, which is true when reporting should be skipped.
     */
    static boolean isReportingActive(JmxService2 j) {
        return j.skipReporting();
    }
    /**
     * Lets other classes in this package log through this service's logger.
     */
    static Logger getLogger(JmxService2 j) {
        return j.logger;
    }

}
