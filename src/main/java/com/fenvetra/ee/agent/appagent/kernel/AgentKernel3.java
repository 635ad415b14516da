/*
 * Builds the agent kernel's context, event publisher, config service, metric reporter and end-user
 * monitoring delegate in the constructor, then starts named services in dependency order, loading
 * each from its own class loader chained under a shared root loader. startServices makes passes
 * over the pending names and starts a service once its required services and its enabled optional
 * services are in the services map, and it throws when a pass starts nothing. Hot disable and
 * enable go through a fixed set of service types in mostly opposite orders, then notify Observers
 * of the new state. Static lists hold the shutdown callbacks, run by stopServices, and the
 * lifecycles, started by notifyAllServicesStarted. Log and config strings come from a table
 * decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfigOverrides;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceDescriptorRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;
import com.fenvetra.ee.agent.appagent.services.ClassRetransformService;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsPropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitoringService;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogNameMapper;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KernelCallback;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EndUserMonitoringDelegateImpl;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.MetricGenerator;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.ThrowableUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * A facade for the underlying agent kernel implementation and service delegates.
 */
public class AgentKernel3 extends Observable implements ServiceKernel {

    /**
     * Assigned at the end of the static block, after the string table, so it is set before any
     * instance exists.
     */
    private static Logger logger;
    /**
     * Decoded from its literal during class initialization; this initializer runs before the
     * static block, because static initializers run in source order. The constructor appends it to
     * the given directory.
     */
    public static final String configFileName = decode(splitChars(""));

    /**
     * Directory plus separator plus configFileName; addJarEntries receives it for both preJar and
     * service jar entries.
     */
    private String configPath;
    private ClassLoader parentClassLoader;
    /**
     * Handed to each started service through setServiceContext; initServices builds it around the
     * registry that wraps the services map.
     */
    private AgentKernel2 serviceContext;

    /**
     * Map of object implementations of the service providers keyed by the name of the provider.
     */
    private Map<String, AgentService> services;

    /**
     * Class loaders of the services keyed by the name of the service.
     */
    private Map<String, ClassLoader> serviceClassLoaders;

    private Map<String, AgentService> disabledServices;

    /**
     * The root class loader for the kernel.  All new class loaders are chained to this classloader.
     */
    private ServiceClassLoader topClassLoader;

    /**
     * Object containing the service descriptors.
     */
    private ServiceDescriptorRegistry serviceDescriptors;

    // Services
    private AgentContext configService;
    /**
     * Built over the config channel; its event service is what disableServices and enableServices
     * switch off and on, and the config service and metric reporter are built on it.
     */
    private AgentKernel eventPublisher;
    private IMetricAndEventReporter metricReporter;
    private MetricGenerator metricGenerator;
    private DefaultAgentKernel kernel;
    /**
     * Static and overwritten by each constructor call, so getSharedInstance returns the runtime of
     * the most recently built kernel, or null before any.
     */
    private static AgentRuntime sharedInstance;
    private IEndUserMonitoringDelegate endUserMonitoring;
    /**
     * Static, yet each constructor replaces it with a new list; registerCallback adds to whichever
     * list is current and runShutdownCallbacks runs them in registration order.
     */
    private static List<KernelCallback> shutdownCallbacks;
    /**
     * Copy-on-write, so register can add entries while notifyAllServicesStarted iterates; nothing
     * in this class removes an entry, and each notifyAllServicesStarted call starts all of them
     * again.
     */
    private static final List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceLifecycle> lifecycles =
            new java.util.concurrent.CopyOnWriteArrayList<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceLifecycle>();
    /**
     * Eighteen decoded strings; indices 16 and 17 serve as config keys in initServices, the others
     * are pieces of log and exception messages.
     */
    private static final String[] stringTable;


    /**
     * Order matters: the services map must exist before initServices wraps it in the registry. The
     * class loader map and root loader must exist before any service loads. For a directory conf,
     * configPath becomes conf, the platform separator, then configFileName.
     */
    public AgentKernel3(DefaultAgentKernel kernel,
                        ClassLoader parentClassLoader,
                        String configPath,
                        ServiceDescriptorRegistry serviceDescriptors) {
        this.kernel = kernel;
        this.parentClassLoader = parentClassLoader;
        this.configPath = configPath + File.separator + configFileName;
        this.serviceDescriptors = serviceDescriptors;

        // Insertion order is start order, which stopServices reverses and notifyAllServicesStarted
        // follows.
        services = new LinkedHashMap<String, AgentService>();
        serviceClassLoaders = new HashMap<String, ClassLoader>();
        shutdownCallbacks = CollectionUtils.newList();

        initClassLoader();
        initServices();
    }

    /**
     * Root of the loader chain; loadServiceClass adds preJar entries here, and each per-service
     * loader is created as its child.
     */
    private void initClassLoader() {
        topClassLoader = new ServiceClassLoader(parentClassLoader, new LoggerAdapter(logger));
    }

    /**
     * Wires the parts in dependency order. The context comes first, because later steps read its
     * executor, configuration and common services provider. The event publisher follows, since the
     * config service needs its event service, and the metric reporter is built last from both.
     */
    private void initServices() {
        ObjectArrayConverter serviceRegistry = new ObjectArrayConverter(services);

        this.serviceContext = new AgentKernel2(serviceRegistry, kernel.getInstrumentation(), kernel);

        this.eventPublisher = new MetricAggregator(kernel.getConfigManager().getIConfigChannel());

        this.configService = new AgentContextImpl(kernel.getConfigManager(), eventPublisher.getEventService());
        serviceContext.setConfigService(configService);

        this.metricReporter = new MetricEventReporter(configService, eventPublisher);
        endUserMonitoring = new EndUserMonitoringDelegateImpl();

        // register event publisher into serviceContext
        serviceContext.setEventPublisher(eventPublisher);

        final AgentConfig agentConfig = AgentConfig.getInstance();
        final AgentConfigOverrides agentConfigOverrides = AgentConfigOverrides.getInstance();
        // Registers the overrides object as the handler for key 17 before the metric generator is
        // set up on key 16.
        AgentConfig.getInstance().registerServiceHandler(stringTable[17], agentConfigOverrides);

        // The third argument is the boolean currently stored at key 16, or false when unset.
        // Registering the generator as that key's handler on the next line lets later changes
        // reach it.
        metricGenerator = new MetricGenerator(eventPublisher.getEventService(),
                                                                              serviceContext.getExecutor(),
                                                                              agentConfig.getBoolean(stringTable[16], false));
        agentConfig.registerServiceHandler(stringTable[16], metricGenerator);
        sharedInstance = new AgentRuntime(serviceContext,
                                    serviceContext.getExecutor(),
                                    configService.getMetricService().getMetricRegistry());
        // the thread monitors: deadlock checks, and the log monitoring of the agent's latest log file
        new ClassRetransformService().createTransactionMonitor(serviceContext.getCommonServicesProvider().get(),
                kernel.getConfigManager().getIConfigChannel(), serviceContext.getExecutor());
        LogMonitoringService.start(serviceContext, serviceContext.getExecutor(), LogNameMapper.firstKey);
        // the diagnostics' thread monitor, switched on by its service properties, writes into the logs folder
        DiagnosticsPropertyListener.register(kernel.getConfigManager(), serviceContext.getConfiguration().getLogsDir());
    }

    public static AgentRuntime getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Each service is looked up by type and skipped when absent, so a kernel with only some
     * services started can still be disabled. Instrumentation, transaction, snapshot and JMX
     * services go first, then the shared event, metric and config services, and object monitoring
     * last; observers then receive false.
     */
    public void disableServices() {
        AgentService message = serviceContext.getService(InstrumentationContext.class);
        if (message != null) {
            message.hotDisable();
        }
        message = serviceContext.getService(TransactionMonitorService4.class);
        if (message != null) {
            message.hotDisable();
        }
        message = serviceContext.getService(SnapshotService.class);
        if (message != null) {
            message.hotDisable();
        }
        message = serviceContext.getService(JmxService.class);
        if (message != null) {
            message.hotDisable();
        }
        eventPublisher.getEventService().disable();
        configService.getMetricService().disable();
        configService.disable();

        message = serviceContext.getService(ObjectMonitorService.class);
        if (null != message) {
            message.hotDisable();
        }
        notifyStateChanged(false);
    }

    /**
     * Works in the reverse direction of disableServices: the shared metric, config and event
     * services come back before JMX, snapshot, transaction and instrumentation services. Object
     * monitoring stays last, and observers then receive true.
     */
    public void enableServices() {
        configService.getMetricService().enable();
        configService.enable();

        eventPublisher.getEventService().enable();

        AgentService message = serviceContext.getService(JmxService.class);
        if (message != null) {
            message.hotEnable();
        }
        message = serviceContext.getService(SnapshotService.class);
        if (message != null) {
            message.hotEnable();
        }
        message = serviceContext.getService(TransactionMonitorService4.class);
        if (message != null) {
            message.hotEnable();
        }
        message = serviceContext.getService(InstrumentationContext.class);
        if (message != null) {
            message.hotEnable();
        }
        message = serviceContext.getService(ObjectMonitorService.class);
        if (null != message) {
            message.hotEnable();
        }
        notifyStateChanged(true);
    }

    /**
     * Returns the live map, not a copy, so callers see services as startService adds them.
     */
    public Map<String, AgentService> getServices() {
        return services;
    }

    public Map<String, AgentService> getDisabledServices() {
        return disabledServices;
    }

    /**
     * Null for a name that loadServiceClass has not handled; the loader is kept even when loading
     * the class failed.
     */
    public ClassLoader getServiceClassLoader(String serviceName) {
        return serviceClassLoaders.get(serviceName);
    }

    /**
     * Passes repeat until no name is pending. Within a pass, a started service counts at once,
     * because dependenciesSatisfied reads the live services map. For example, if A requires B and
     * the set yields B first, both start in one pass; if A comes first, it waits and starts on the
     * next pass. Any StartException from startService or checkDependencies ends the whole call,
     * leaving earlier services running.
     */
    public void startServices(Collection<String> enabledServiceNames) throws StartException {
        // Copying into a set collapses duplicate names and leaves the caller's collection
        // untouched.
        Set<String> servicesToStart = new HashSet<String>();
        servicesToStart.addAll(enabledServiceNames);
        // Names handled in the current pass; they are removed only after the loop, because
        // changing a HashSet while iterating it throws ConcurrentModificationException.
        Set<String> servicesStarted = new HashSet<String>();

        while (!servicesToStart.isEmpty()) {
            for (String serviceName : servicesToStart) {
                ServiceInfo serviceInfo = serviceDescriptors.getDescriptor(serviceName);
                // Such a name counts as handled but never enters services, so
                // dependenciesSatisfied does not treat it as started for any service that requires
                // it.
                if (serviceInfo.getConfig().getClassName() == null) {
                    logger.warn(stringTable[12] + serviceName + stringTable[13]);
                    servicesStarted.add(serviceName);
                    continue;
                }

                Set<String> requiredServices = serviceInfo.getRequiredServices();
                Set<String> optionalServices = serviceInfo.getOptionalServices();

                // If the service has no dependencies, we can start immediately.
                if (requiredServices.isEmpty() && optionalServices.isEmpty()) {
                    logger.info(stringTable[14] + serviceName + "");
                    startService(serviceName, serviceInfo);
                    logger.info(stringTable[15] + serviceName + "");
                    servicesStarted.add(serviceName);
                    continue;
                }

                // Check to see if there is a circular reference.
                // It is valid for optional services to have disabled dependencies.
                checkDependencies(serviceName, serviceInfo);

                // Start the service once all required services and all enabled
                // optional services have started.
                if (dependenciesSatisfied(requiredServices, optionalServices)) {
                    logger.info(stringTable[14] + serviceName + "");
                    startService(serviceName, serviceInfo);
                    logger.info(stringTable[15] + serviceName + "");
                    servicesStarted.add(serviceName);
                }
            }
            // A pass that starts nothing would repeat forever: what is left waits on services that never start.
            if (servicesStarted.isEmpty()) {
                throw new StartException("The services " + servicesToStart + " wait for services that cannot start");
            }
            // Remove the started services.
            for (String serviceName : servicesStarted) {
                servicesToStart.remove(serviceName);
            }
            // Cleared so the next pass's empty check sees only that pass's starts.
            servicesStarted.clear();
        }
    }

    /**
     * Loads the class, creates an instance reflectively, then sets the context, configures and
     * starts it, in that order. Any Throwable is logged and rethrown as a StartException with the
     * formatted cause appended, including the StartException thrown here when the class could not
     * be loaded.
     */
    public void startService(String serviceName, ServiceInfo serviceInfo) throws StartException {
        try {
            String serviceClass = serviceInfo.getConfig().getClassName();
            Class<?> clazz = loadServiceClass(serviceName, serviceClass, serviceInfo.getConfig().getPreJarPath(), serviceInfo.getConfig().getServiceJarPath());
            if (clazz != null) {
                AgentService service = (AgentService) ReflectionUtil.newInstance(clazz);
                service.setServiceContext(this.serviceContext);
                service.configure(serviceInfo.getConfig());
                service.start();
                // Put into services only after start returns, so a service whose start throws
                // never counts as started for its dependents.
                services.put(serviceName, service);
                return;
            }
            throw new StartException(stringTable[8] + serviceName + stringTable[9] + serviceClass);
        } catch (Throwable e) {
            logger.warn(stringTable[10] + serviceName + "", e);
            throw new StartException(stringTable[11] + serviceName + "" + ThrowableUtil.format(e));
        }
    }

    /**
     * Loads a service class from the file and classloader defined in the service descriptor.
     */
    private Class loadServiceClass(String serviceName,
                                   String serviceClass,
                                   String preJarPath,
                                   String serviceJarPath) {
        // Any Exception is logged and turned into a null result, which startService reports as a
        // StartException.
        try {
            // Add the preJar entries to the shared root classloader.
            if (preJarPath != null) {
                // Entries go into the shared root loader, so preJar entries pile up there across
                // all services that name them.
                topClassLoader.addJarEntries(preJarPath, false, configPath, true);
            }

            // Add the serviceJar entries to a new classloader keyed to the service name.
            ServiceClassLoader serviceClassloader = new ServiceClassLoader(topClassLoader, new LoggerAdapter(logger));
            if (serviceJarPath != null) {
                serviceClassloader.addJarEntries(serviceJarPath, false, configPath, true);
            }
            // Stored before loadClass, so the mapping stays even if loadClass throws.
            serviceClassLoaders.put(serviceName, serviceClassloader);

            Class clazz = serviceClassloader.loadClass(serviceClass);
            return clazz;
        } catch (Exception e) {
            logger.warn(stringTable[0] + serviceClass, e);
        }
        return null;
    }

    // Check the dependencies listed in the serviceName's service descriptor, if any.
    private void checkDependencies(String serviceName, ServiceInfo serviceInfo) throws StartException {
        Set<String> requiredServices = serviceInfo.getRequiredServices();

        // Each required service must be enabled, must exist and must not depend back on this service
        for (String serviceRef : requiredServices) {
            // A disabled required service can never start, so the dependent fails at once instead
            // of waiting.
            if (serviceDescriptors.getDisabledServiceNames().contains(serviceRef)) {
                String errorMessage = stringTable[4] + serviceName + stringTable[7] + serviceRef + stringTable[2];
                throw new StartException(errorMessage);
            }

            // A required name with no descriptor fails the same way.
            if (!serviceDescriptors.getServiceNames().contains(serviceRef)) {
                String errorMessage = stringTable[4] + serviceName + stringTable[7] + serviceRef + stringTable[6];
                throw new StartException(errorMessage);
            }

            // Only direct two-way cycles are caught here, as when A requires B and B requires A. A
            // longer loop such as A requires B, B requires C and C requires A passes this check,
            // then ends in the no-progress StartException in startServices.
            ServiceInfo service = serviceDescriptors.getDescriptor(serviceRef);
            Set<String> depends = service.getRequiredServices();
            if (depends.contains(serviceName)) {
                String errorMessage = stringTable[4] + serviceName + stringTable[3] + serviceRef + stringTable[5];
                throw new StartException(errorMessage);
            }
        }
    }

    /**
     * Reads the live services map. Example: required {B} with B started and optional {C} with C
     * disabled gives true; if C is enabled but not yet started, it gives false.
     */
    private boolean dependenciesSatisfied(Set<String> requiredServices, Set<String> optionalServices) {
        // First, return false if not all required services are started
        Set<String> servicesStarted = CollectionUtils.keySet(services);
        if (!servicesStarted.containsAll(requiredServices)) {
            return false;
        }

        // Then, check all optional services.  If the optional service isn't
        // started, but is enabled, return false.
        // We ignore optional services that are disabled.
        if (optionalServices != null) {
            for (String optionalService : optionalServices) {
                // check to see if optional service is enabled
                if (!servicesStarted.contains(optionalService) && !serviceDescriptors.getDisabledServiceNames().contains(optionalService)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stops the started services, the last started first, then runs the shutdown callbacks.
     */
    public void stopServices() {
        // Copied before reversing, so the services map keeps its order; a stop that throws is
        // logged and the remaining services still stop before the callbacks run.
        List<AgentService> started = new ArrayList<AgentService>(services.values());
        Collections.reverse(started);
        for (AgentService service : started) {
            try {
                service.stop();
            } catch (Throwable e) {
                logger.warn("Stopping the service " + service.getName() + " failed", e);
            }
        }
        runShutdownCallbacks();
    }

    /**
     * No exception handling here: an exception from allServicesStarted or a lifecycle's start
     * skips everything after it.
     */
    public void notifyAllServicesStarted() {
        for (AgentService service : services.values()) {
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[1] + service + "");
            }
            service.allServicesStarted();
        }
        for (com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceLifecycle lifecycle : lifecycles) {
            lifecycle.start();
        }
    }

    /**
     * Registers a part of a service that starts once every service has started.
     */
    public static void register(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceLifecycle lifecycle) {
        lifecycles.add(lifecycle);
    }

    public void addListener(Observer listener) {
        registerObserver(listener);
    }

    public void disable() {
        disableServices();
    }

    public void enable() {
        enableServices();
    }

    public AgentKernel getEventPublisher() {
        return eventPublisher;
    }

    public ConfigService getConfigService() {
        return configService;
    }

    public AgentContext getMetricService() {
        return configService.getMetricService();
    }

    /**
     * {@inheritDoc}
     */
    public IMetricAndEventReporter getMetricReporter() {
        return metricReporter;
    }

    public IEndUserMonitoringDelegate getEndUserMonitoring() {
        return endUserMonitoring;
    }

    public void setConfigPath(String configPath) {
        throw new UnsupportedOperationException();
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    public void registerObserver(Observer observer) {
        addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        deleteObserver(observer);
    }

    public static void registerCallback(KernelCallback callback) {
        shutdownCallbacks.add(callback);
    }

    /**
     * The size is read on each iteration, so a callback added during the run is also invoked. An
     * exception from one callback stops the rest.
     */
    public static void runShutdownCallbacks() {
        for (int i = 0; i < shutdownCallbacks.size(); i++) {
            shutdownCallbacks.get(i).invoke();
        }
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set. Observers receive moof boxed as a Boolean: true from enableServices,
     * false from disableServices.
     */
    void notifyStateChanged(boolean moof) {
        setChanged();
        notifyObservers(moof);
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    static {
        // Each entry passes through splitChars and then decode; the logger is created last, so no
        // code in this block can log.
        stringTable = new String[18];
        String temp = "";
        stringTable[0] = decode(splitChars(temp));

        temp = "";
        stringTable[1] = decode(splitChars(temp));

        temp = "";
        stringTable[2] = decode(splitChars(temp));

        temp = "";
        stringTable[3] = decode(splitChars(temp));

        temp = "";
        stringTable[4] = decode(splitChars(temp));

        temp = "";
        stringTable[5] = decode(splitChars(temp));

        temp = "";
        stringTable[6] = decode(splitChars(temp));

        temp = "";
        stringTable[7] = decode(splitChars(temp));

        temp = "";
        stringTable[8] = decode(splitChars(temp));

        temp = "";
        stringTable[9] = decode(splitChars(temp));

        temp = "";
        stringTable[10] = decode(splitChars(temp));

        temp = "";
        stringTable[11] = decode(splitChars(temp));

        temp = "";
        stringTable[12] = decode(splitChars(temp));

        temp = "";
        stringTable[13] = decode(splitChars(temp));

        temp = "";
        stringTable[14] = decode(splitChars(temp));

        temp = "";
        stringTable[15] = decode(splitChars(temp));

        temp = "";
        stringTable[16] = decode(splitChars(temp));

        temp = "";
        stringTable[17] = decode(splitChars(temp));
        logger = Logger.getLogger(decode(splitChars("")));
    }

    /**
     * A single character is XORed with 0x10 before decode; longer input is returned unchanged.
     * toCharArray gives a new array, so decode can change it in place.
     */
    private static char[] splitChars(String temp){
        char[] carray = temp.toCharArray();
        if(carray.length == 1) carray[0] ^= 0x10;
        return carray;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decode(char[] carray) {
        // The key depends on the position modulo 5: index 0 uses 83, and index 7 uses 7 % 5 = 2,
        // so 107. Each character is XORed with its key in place.
        for (int i = 0; i < carray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 16;
                    break;
            }
            carray[i] = (char) (carray[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(carray).intern();
    }
}
