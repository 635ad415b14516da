package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.DefaultServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLifecycle;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;
import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.LimitedStringSet;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class DynamicServiceManager
        implements KernelListener, Runnable, ServiceLifecycle, DynamicServiceManagerMBean, DoNotObfuscate
{
    public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = decode(prepare(""));
    public static final String SERVICE_COMMANDS_FILE_PROP_NAME = decode(prepare(""));
    public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = decode(prepare(""));
    public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT = decode(prepare(""));
    public static final String SERVICE_COMMANDS_FILE_DEFAULT = decode(prepare(""));
    public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = decode(prepare(""));
    public static String MBEAN_TYPE_VALUE = DynamicServiceManager.class.getSimpleName();

    private static Logger logger;
    private static final String LOGGER_PREFIX = decode(prepare(""));

    private String serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
    private String serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;

    /*how long we should wait before the first polling of the service directory*/
    public static final int INITIAL_DELAY_IN_SECONDS = StringUtils.getInt(SystemProperties
            .getProperty(decode(prepare(""))), 30);
    /*how long we should wait between polls to the service directory*/
    public static final int POLL_INTERVAL_IN_SECONDS = StringUtils.getInt(SystemProperties
            .getProperty(decode(prepare(""))), 30);
    public static final boolean REGISTER_MBEAN_IMMEDIATELY = StringUtils.getBoolean(SystemProperties
                                                                                            .getProperty(decode(prepare(""))), false);

    public static final String SERVICE_PROPERTIES = decode(prepare(""));

    private final Map<String, Long> serviceCommandFileLastModifiedTimeMap = new HashMap<String, Long>();

    private final Map<String, DynamicService> dynamicServiceMap = new ConcurrentHashMap<String,
            DynamicService>();
    private final Map<String, String> dynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String,
            String>();
    private final Map<String, Map<String, String>> servicePropertiesMap = new ConcurrentHashMap<String,
            Map<String, String>>();

    private final Set<String> deactivatedServices =
            new LimitedStringSet(500,
                                 STRINGS[9],
                                 STRINGS[10]);

    /* context handed in through setServiceContext() */
    private ServiceContext2 serviceContext;
    /* this is the location from where jar files will be loaded (via class loader) */
    private File installServicesDir;
    /* runtime services directory */
    private File runtimeServicesDir;
    /* node name */
    private String nodeName;

    private volatile boolean isMBeanEnabled = true;
    private volatile boolean mbeanRegistered;

    private ObjectName objectName;
    private MBeanServerSource mbeanManager;
    private boolean usingMessageWritten;
    private MBeanCommandProcessor commandFileProcessor;

    /**
     * If this guy is non-null, then we were successful in initializing our polling mechanism.  If we were unsuccessful
     * in starting things up, then this will be null.
     */
    private com.fenvetra.ee.util.spi.ScheduledTask future = null;

    /**
     * MBean registrations that could not be done yet; they are retried later.
     */
    private final List<PendingMBeanRegistration> pendingMBeanRegistrations = new ArrayList<PendingMBeanRegistration>();

    private static final Collection<File> EMPTY_FILE_COLLECTION = Collections.emptyList();
    private long serviceStartTime;
    /* Counts the polls in which the MBean could not be registered. */
    private int numRegistrationAttempts;
    private static final int NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD = 5;

    private static final String[] STRINGS;

    static
    {
        String[] strings = new String[41];
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        strings[20] = decode(prepare(""));
        strings[21] = decode(prepare(""));
        strings[22] = decode(prepare(""));
        strings[23] = decode(prepare(""));
        strings[24] = decode(prepare(""));
        strings[25] = decode(prepare(""));
        strings[26] = decode(prepare(""));
        strings[27] = decode(prepare(""));
        strings[28] = decode(prepare(""));
        strings[29] = decode(prepare(""));
        strings[30] = decode(prepare(""));
        strings[31] = decode(prepare(""));
        strings[32] = decode(prepare(""));
        strings[33] = decode(prepare(""));
        strings[34] = decode(prepare(""));
        strings[35] = decode(prepare(""));
        strings[36] = decode(prepare(""));
        strings[37] = decode(prepare(""));
        strings[38] = decode(prepare(""));
        strings[39] = decode(prepare(""));
        strings[40] = decode(prepare(""));
        STRINGS = strings;

        logger = Logger.getLogger(decode(prepare("")));

        MBEAN_TYPE_VALUE = SystemProperties.getProperty(
                decode(prepare(""))
                , MBEAN_TYPE_VALUE);
    }

    public DynamicServiceManager()
    {
        init();
    }

    /**
     * Schedules a future task to run at configured intervals to look at the service directory and activate any new
     * services this manager finds.
     */
    public void init()
    {
        try
        {
            serviceStartTime = System.currentTimeMillis();
            mbeanManager = new MBeanServerSource();

            // Schedule the service directory polling task.
            future = AgentConfiguration.getEventBus().schedule(this,
                                                               INITIAL_DELAY_IN_SECONDS,
                                                               POLL_INTERVAL_IN_SECONDS,
                                                               AgentTimeUnit.SECONDS);
            logger.info(STRINGS[31]
                            + POLL_INTERVAL_IN_SECONDS + STRINGS[29]);
        }
        catch (Throwable e)
        {
            logger.error(STRINGS[24] + e.toString() + STRINGS[30], e);
            if (future != null) {
                cancelFuture();
            }
        }
    }

    /**
     * Cancel the task that is responsible for polling the service directory.
     */
    private void cancelFuture() {
        try {
            future.cancel(false);
        } catch (Throwable e) {
            logger.error(STRINGS[24] + e.toString() + STRINGS[23], e);
        }
    }

    /**
     * If we are not already marked as registered, then we will attempt to register ourselves.  The
     * JMX service must be available before we can register however.
     * @return Did we register (true/false)?
     */
    private boolean registerMBean()
    {
        boolean status = true;
        if (!mbeanRegistered)
        {
            try
            {
                status = false;

                // The mbean can not be registered until jmx is setup in the agent.
                JmxService jmxService = (JmxService) serviceContext.getService(JmxService.class);
                if (jmxService != null)
                {
                    // Only attempt to register the mbean if we have met the configuration wait period
                    // or the default value is set to register the mbean immediately after the jmx service
                    // is available.
                    long currentTime = System.currentTimeMillis();
                    boolean checkTime = (serviceStartTime +
                                    (AgentSettings.mbeanRegistrationDelaySeconds * 1000L) < currentTime);
                    if (REGISTER_MBEAN_IMMEDIATELY ||
                            checkTime)
                    {
                        ObjectName objectName = getMBeanObjectName();
                        mbeanRegistered = (registerMBean(this, objectName, null) != null);
                        status = mbeanRegistered;
                    }
                }
                else if (logger.isDebugEnabled())
                {
                    logger.debug(STRINGS[27]);
                }
            }
            catch (Throwable e)
            {
                logger.error(STRINGS[28], e);
                mbeanRegistered = true;
            }
        }
        return status;
    }

    /**
     * Get the JMX ObjectName where we're going to register the MBean representing this class.
     *
     * @return the ObjectName of the MBean for this class
     */
    private ObjectName getMBeanObjectName() throws MalformedObjectNameException
    {
        ObjectName on = null;
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put( STRINGS[19], DynamicServiceManager.MBEAN_TYPE_VALUE );
        on = new ObjectName(STRINGS[18], props);
        return on;
    }


    public void run()
    {
        try
        {
            pollForNewServices();
        } catch (Throwable e) {
            logger.error(STRINGS[35], e);
        }
    }

    private void pollForNewServices()
            throws IOException,
                   ClassNotFoundException,
                   InstantiationException,
                   IllegalAccessException, ConfigurationException, StartException
    {
        if (isMBeanEnabled)
        {
            if (!usingMessageWritten)
            {
                StringBuilder buf = new StringBuilder();
                if (installServicesDir != null) {
                    buf.append(installServicesDir.getAbsolutePath());
                }

                if (runtimeServicesDir != null) {
                    if (buf.length() > 0) {
                        buf.append(STRINGS[4]);
                    }
                    buf.append(runtimeServicesDir.getAbsolutePath());
                    if (nodeName != null) {
                        buf.append(STRINGS[4]).append(runtimeServicesDir.getAbsolutePath()).append(File.separator).append(nodeName);
                    }
                }
                logger.info(STRINGS[1] + buf.toString() + "");
                usingMessageWritten = true;
            }

            if (registerMBean()) {
                // We have an mbean registered.

                // So let's get new services
                List<File> serviceHomeDirectories = new ArrayList<File>();
                if (installServicesDir != null){
                    Collection<File> dirs = pollDirectoryForNewServices(installServicesDir, null);
                    serviceHomeDirectories.addAll(dirs);
                }

                if (runtimeServicesDir != null) {
                    Collection<File> dirs = pollDirectoryForNewServices(runtimeServicesDir, nodeName);
                    serviceHomeDirectories.addAll(dirs);

                    if (nodeName != null) {
                        // Look in node runtime services dir.
                        File nodeServiceDir = new File(runtimeServicesDir, nodeName);
                        dirs = pollDirectoryForNewServices(nodeServiceDir, null);
                        serviceHomeDirectories.addAll(dirs);
                    }
                }

                // Remove any services that have been removed
                deleteRemovedServices(serviceHomeDirectories);

                // Take care of any pending registrations after starting up any new service.
                registerPendingMBeans();
            } else if (numRegistrationAttempts++ == 0) {
                logger.info(STRINGS[0]);
            } else if (numRegistrationAttempts == NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD) {
                logger.warn(String.format(STRINGS[3], NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD));
            }
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(STRINGS[2]);
            }
        }

    }

    /**
     *
     * @param serviceHomeParent the directory containing the service directories
     * @param nodeNameToIgnore if non-null, we need to ignore this directory because it really represents an node's
     * service directory.
     * @return a collection of the service home directories that are children of the given serviceHomeParent
     * @throws IOException if there is a problem reading the service jars from the serviceHomeParent
     * @throws ClassNotFoundException if there is a problem accessing the compiled DynamicService java classes
     * @throws InstantiationException if there is a problem creating a service instance
     * @throws IllegalAccessException if there is a problem instantiating a new DynamicService
     */
    private Collection<File> pollDirectoryForNewServices(final File serviceHomeParent,
                                                         final String nodeNameToIgnore)
            throws IOException,
                   ClassNotFoundException,
                   InstantiationException,
                   IllegalAccessException, ConfigurationException, StartException
    {
        Collection<File> files = EMPTY_FILE_COLLECTION;

        long lastModifiedTime;

        Long lastModifiedLong = serviceCommandFileLastModifiedTimeMap.get(serviceHomeParent.getAbsolutePath());
        if (lastModifiedLong != null)
        {
            lastModifiedTime = lastModifiedLong;
        } else
        {
            lastModifiedTime = 0;
        }

        long tempLastCommandFileModTime = lastModifiedTime;

        if (serviceHomeParent.isDirectory())
        {
            File[] children = serviceHomeParent.listFiles();
            if (children != null)
            {
                files = new ArrayList<File>();
                for (File child : children)
                {
                    if (child.isDirectory())
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(STRINGS[11] + child.getAbsolutePath());
                        }
                        if (nodeNameToIgnore != null && nodeNameToIgnore.equals(child.getName())) {
                            continue;
                        }
                        files.add(child);
                        // Only process non-deactivated dynamicServices.
                        if (dynamicServiceMap.containsKey(child.getName())) {
                            // The dynamic service is already loaded.
                            continue;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug(STRINGS[13] + child.getName());
                        }

                        boolean skippingFile = false;
                        synchronized(deactivatedServices) {
                            skippingFile = deactivatedServices.contains(child.getName());
                        }
                        if (!skippingFile) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(child.getName() + STRINGS[12]);
                            }

                            ServiceInfo serviceInfo = parseServiceInfo(child.getAbsolutePath(), child.getName());

                            if (serviceInfo == null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(STRINGS[17] + child.getName());
                                }
                                continue;
                            }
                            String serviceClassName = serviceInfo.getConfigData().getClassName();
                            logger.info(STRINGS[14] + serviceClassName);
                            ServiceClassLoader serviceClassLoader = new ServiceClassLoader(
                                    getClass().getClassLoader(),
                                    new LoggerAdapter(logger));
                            serviceClassLoader.addJarFile(serviceInfo.getJarPath());

                            // If the service has the extra folder, then we need to let the service class
                            // loader know about it.
                            if (new File(child + File.separator + STRINGS[16]).exists()) {
                                serviceClassLoader.addLibraryDirectory(child + File.separator + STRINGS[16]);
                            }

                            Class serviceClazz = serviceClassLoader.loadClass(serviceClassName);

                            if (logger.isDebugEnabled()) {
                                logger.debug(STRINGS[15] + serviceClazz);
                            }

                            DynamicService ds = (DynamicService) ReflectionUtil.newInstance(serviceClazz);
                            ds.setServiceContext(serviceContext);
                            ds.configure(serviceInfo.getConfigData());
                            // let the dynamic service register mbeans
                            ds.setKernelListener(this);
                            ds.start();

                            // Notify the controller of a new service.
                            notifyControllerNewServiceStarted(child.getName(), serviceClassName);

                            dynamicServiceMap.put(child.getName(), ds);
                            dynamicServiceHomeDirectoryMap.put(child.getName(), child.getAbsolutePath());
                            servicePropertiesMap.put(child.getName(), serviceInfo.getConfigData().getProperties());
                        }
                        continue;
                    }

                    File lastCommandFile = child;
                    if (lastCommandFile.getName().equals(serviceCommandsFileName))
                    {
                        if ((lastCommandFile.lastModified() > lastModifiedTime))
                        {
                            if (lastModifiedTime > 0)
                            {
                                if (commandFileProcessor == null)
                                {
                                    commandFileProcessor = new MBeanCommandProcessor(mbeanManager);
                                }

                                File resultsFile = new File(serviceHomeParent, serviceCommandsResultsFileName);
                                int[] summary = commandFileProcessor.processFile(child, resultsFile);
                                notifyControllerCommandFileProcessed(child, resultsFile, summary);
                            }

                            tempLastCommandFileModTime = lastCommandFile.lastModified();
                        }
                    }
                }
            }
        }

        // It is possible that there are no children or that there are children but we are still successfully
        // able to process a command file.  So I must do this check and set when I have the final time.
        if (tempLastCommandFileModTime == 0)
        {
            tempLastCommandFileModTime = 1; // There is no command file so set it to 1 and not 0.
        }
        if (tempLastCommandFileModTime != lastModifiedTime)
        {
            // Save mod time of last command file processed for our service directory.
            serviceCommandFileLastModifiedTimeMap.put(serviceHomeParent.getAbsolutePath(), tempLastCommandFileModTime);
        }

        return files;
    }

    private void deleteRemovedServices(List<File> files)
    {
        // Iterate through dynamicServiceHomeDirectoryMap
        // if path is not in files, then that service directory has been removed so stop it.
        Set<Entry<String, String>> entries = dynamicServiceHomeDirectoryMap.entrySet();
        Iterator<Entry<String, String>> iter = entries.iterator();
        while(iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            String serviceName = entry.getKey();
            String serviceHomeDir = entry.getValue();
            boolean isFound = false;
            for (File f : files) {
                if (f.getAbsolutePath().equals(serviceHomeDir)) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                // Stop the service
                DynamicService ds = dynamicServiceMap.remove(serviceName);
                if (ds != null) {
                    try {
                        ds.stop();
                        logger.info(STRINGS[22] + serviceName + STRINGS[21]);
                        notifyControllerNewServiceStopped(serviceName);
                    } catch (Throwable e) {
                        logger.error(STRINGS[20] + serviceName, e);
                    }
                }

                // Forget the home directory of the removed service.
                iter.remove();
            }
        }
    }

    /**
     * Create an AgentEvent indicating a new service has been started and send it to the EventBus
     * @param dirName service name
     * @param serviceName Service classname
     */
    private void notifyControllerNewServiceStarted(String dirName, String serviceName)
    {
        AgentEventData agentEventData = new AgentEventData(AgentIdentity.getId(),
                                                           NotificationSeverity.INFO, EventType.AGENT_EVENT,
                                                           null /* EventSummaryTypeCode */,
                                                           STRINGS[26] + dirName + STRINGS[25] + serviceName
        );
        //create dispatcher
        EventBus eventBus = AgentConfiguration.getEventBus();
        AgentEventDispatcher dispatcher = new AgentEventDispatcher(agentEventData,
                                                                   (AgentContext) serviceContext,
                                                                   eventBus);
        //dispatch event
        dispatcher.dispatch();
    }

    /**
     * Send the event to the controller indicating a service has been stopped.
     * @param serviceName Name of the service stopped.
     */
    private void notifyControllerNewServiceStopped(String serviceName)
    {
        AgentEventData agentEventData = new AgentEventData(AgentIdentity.getId(),
                                                           NotificationSeverity.INFO, EventType.AGENT_EVENT,
                                                           null /* EventSummaryTypeCode */,
                                                           STRINGS[34] + serviceName + STRINGS[33]
        );
        //create dispatcher
        EventBus eventBus = AgentConfiguration.getEventBus();
        AgentEventDispatcher dispatcher = new AgentEventDispatcher(agentEventData,
                                                                   (AgentContext) serviceContext,
                                                                   eventBus);
        //dispatch event
        dispatcher.dispatch();
    }

    private void notifyControllerCommandFileProcessed(File commandFile,
                                                      File resultsFile,
                                                      int[] summary)
    {
        AgentEventData agentEventData = new AgentEventData(AgentIdentity.getId(),
                                                           NotificationSeverity.INFO, EventType.AGENT_EVENT,
                                                           null /* EventSummaryTypeCode */,
                                                           STRINGS[6]
                                                                   + commandFile.toString() + STRINGS[7] + Integer.toString(summary[0])
                                                                   + STRINGS[5]
                                                                   + Integer.toString(summary[1]) + STRINGS[8] + resultsFile.toString());
        //create dispatcher
        EventBus eventBus = AgentConfiguration.getEventBus();
        AgentEventDispatcher dispatcher = new AgentEventDispatcher(agentEventData,
                                                                   (AgentContext) serviceContext,
                                                                   eventBus);
        //dispatch event
        dispatcher.dispatch();
    }


    private ServiceInfo parseServiceInfo(final String filePath,
                                         String name)
            throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(STRINGS[11] + filePath);
        }
        String[] jarDetails = locateServiceJarFile(filePath);
        if (jarDetails == null) {
            // No service jar in this folder.
            return null;
        }

        String jarName = jarDetails[0];
        String serviceClass = jarDetails[1];

        logger.info(STRINGS[40] + serviceClass + "");
        String configFileName = filePath + File.separator + jarDetails[2];
        Properties props = new Properties();
        File configFile = new File(configFileName);
        if (configFile.exists()) {
            try (InputStream in = new FileInputStream(configFileName)) {
                props.load(in);
            }
        }

        return new DefaultServiceInfo(name,
                                      serviceClass,
                                      null,
                                      null,
                                      convertNameValuePairsToMap(props),
                                      null, null, null,
                                      jarName);
    }

    /**
     * Attempts to find the service jar file in the specified folder.
     * @param folder The folder to search
     * @return  a length 3 String array where the first index is the absolute path of the jar file, the second is the
     * Service classname and the third is the name of the service properties file inside the folder; null if no
     * service jar was found.
     */
    private String[] locateServiceJarFile(String folder) {
        String[] jarDetails = null;
        File[] children = new File(folder).listFiles();
        for (File next : children) {
            if (!next.isDirectory() && next.getName().endsWith(STRINGS[36])) {
                try (JarFile jar = new JarFile(next)) {
                    Manifest manifest = jar.getManifest();
                    if (manifest == null) {
                        continue;
                    }
                    Attributes mainAttributes = manifest.getMainAttributes();
                    String serviceClass = mainAttributes.getValue(STRINGS[39]);
                    if (serviceClass != null) {
                        String propertyFile = mainAttributes.getValue(STRINGS[38]);
                        if (propertyFile == null) {
                            propertyFile = SERVICE_PROPERTIES;
                        }
                        jarDetails = new String[]{next.getAbsolutePath(), serviceClass, propertyFile};
                        break;
                    }
                } catch (IOException e) {
                    logger.warn(e.toString() + STRINGS[37] + next.getAbsolutePath(), e);
                }
            }
        }
        return jarDetails;
    }

    private Map<String, String> convertNameValuePairsToMap(Properties props)
    {
        Map<String, String> map = new HashMap<String, String>();
        if (props != null)
        {
            for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                String value = props.getProperty(key);
                map.put(key, value);
            }
        }
        return map;
    }

    public String getName()
    {
        return DynamicServiceManager.class.getSimpleName();
    }

    public void setServiceContext(ServiceContext2 serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    public void configure(ConfigData cd) throws ConfigurationException
    {
        try {
            // Load config info for service directory config.
            String dynaServicesDir = (String) cd.getProperties().get(EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);
            if (dynaServicesDir != null) {
                installServicesDir = new File(dynaServicesDir);
                if (!installServicesDir.exists() || !installServicesDir.isDirectory()) {
                    installServicesDir = null;
                }
            }

            if (installServicesDir == null) {
                IKernel kernel = JavaAgent.getInstance().getKernel();
                String dir = kernel.getInstallDir() + File.separator
                             + (dynaServicesDir != null? dynaServicesDir : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
                installServicesDir = new File(dir);
            }

            // Load the command file config.
            serviceCommandsFileName = (String) cd.getProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
            if (serviceCommandsFileName == null) {
                serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
            }

            // Load the command results file config.
            serviceCommandsResultsFileName = (String) cd.getProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
            if (serviceCommandsResultsFileName == null) {
                serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
            }

            // The existence of the runtime folder indicates that we need to look for services in there too.
            AgentKernel kernel = AgentKernel.getInstance();
            String runtimeDir = kernel.getRuntimeDirectory();
            if (runtimeDir != null) {
                String runtimePath = (dynaServicesDir != null? dynaServicesDir : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
                this.runtimeServicesDir = new File(runtimeDir, runtimePath);
                if (this.runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath())) {
                    // The runtime services directory is the same as the install services directory.
                    // Drop the install dir so the same directory is not polled twice.
                    this.installServicesDir = null;
                }
            }

            // Load node name that this agent may be running on.
            nodeName = kernel.getNodeConfig().isNodeNameEnabled() ? kernel.getNodeConfig().getNodeName() : null;
            usingMessageWritten = false;

        } catch(Throwable e)    {
            logger.error(STRINGS[24] + e.toString()
                            + STRINGS[32], e);
            if (future != null) {
                cancelFuture();
            }
        }
    }

    public void start() throws StartException
    {
    }

    public void allServicesStarted() {
        // we don't need to do anything here.
    }

    public void stop() throws StopException
    {
    }

    public void hotDisable()
    {
        synchronized(deactivatedServices) {
            for (DynamicService ds : dynamicServiceMap.values()) {
                if (!deactivatedServices.contains(ds.getName())) {
                    ds.hotDisable();
                }
            }
        }
    }

    public void hotEnable()
    {
        synchronized(deactivatedServices) {
            for (DynamicService ds : dynamicServiceMap.values()) {
                if (!deactivatedServices.contains(ds.getName())) {
                    ds.hotEnable();
                }
            }
        }
    }

    public synchronized ObjectName registerMBean(IDynamicMBeanBase mbean,
                                                 ObjectName name,
                                                 DynamicService serviceMBean)
    {
        ObjectName objName = null;

        // register any pending mbeans if possible
        registerPendingMBeans();

        // register the new mbean if possible
        objName = _registerMBean(mbean, name, serviceMBean);

        if (objName == null)
        {
            // Register the mbean later.
            pendingMBeanRegistrations.add(new PendingMBeanRegistration(this, mbean, name, serviceMBean));
            objName = name;
        }
        return objName;
    }


    private synchronized void registerPendingMBeans()
    {
        ObjectName objectName;
        for (Iterator<PendingMBeanRegistration> registrations = pendingMBeanRegistrations.iterator();
                registrations.hasNext();)
        {
            PendingMBeanRegistration reg = registrations.next();
            objectName = _registerMBean(PendingMBeanRegistration.getBase(reg),
                                        PendingMBeanRegistration.getObjectName(reg),
                                        PendingMBeanRegistration.getService(reg));
            if (objectName != null)
            {
                registrations.remove();
            }
        }
    }

    private ObjectName _registerMBean(IDynamicMBeanBase base,
                                      ObjectName name,
                                      DynamicService serviceMBean)
    {
        ObjectName registeredName = null;
        registeredName = mbeanManager.register(base, name, serviceMBean);

        return registeredName;
    }

    public void deregisterMBean(ObjectName name)
    {
        mbeanManager.unregister(name);
    }

    public String[] getMBeanServerDomainNames() {
        return mbeanManager.getDomainNames();
    }

    public ObjectName getObjectName()
    {
        return this.objectName;
    }

    public String getNodeProperty(String key)
    {
        return serviceContext.getAgentContext().getConfigManager().getNodeProperty(key);
    }

    // Provides the ability to enable MBeans as part of dynamic services
    public boolean isEnabled()
    {
        return isMBeanEnabled;
    }

    // Provides the ability to enable MBeans as part of dynamic services
    public void setEnabled(boolean state)
    {
        isMBeanEnabled = state;
    }

    public String getDynamicServiceMBeanObjectNames() {
        return mbeanManager.getDynamicServiceObjectNames();
    }

    public String getRegisteredDynamicServices() {
        StringBuilder buf = new StringBuilder();

        Set<String> keys = servicePropertiesMap.keySet();
        for (String k : keys) {
            if (buf.length() > 0) {
                buf.append("");
            }
            buf.append(k);
        }
        return buf.toString();
    }

    public void deactivateService(String serviceDirName) {
        synchronized(deactivatedServices) {
            deactivatedServices.add(serviceDirName);
        }

        DynamicService ds = dynamicServiceMap.get(serviceDirName);
        if (ds != null) {
            ds.hotDisable();
        }
    }

    public void activateService(String serviceDirName) {
        boolean removed = false;
        synchronized(deactivatedServices) {
            removed = deactivatedServices.remove(serviceDirName);
        }
        if (removed) {
            DynamicService ds = dynamicServiceMap.get(serviceDirName);
            if (ds != null) {
                ds.hotEnable();
            }
        }
    }

    public void setObjectName(ObjectName objectName)
    {
        this.objectName = objectName;
    }

    public Logger createLogger(String name)
    {
        return Logger.getLogger(LOGGER_PREFIX + name);
    }

    public String getExternalServiceDirectory()
    {
        return installServicesDir.toString();
    }

    public void setExternalServiceDirectory(String externalServiceDirectory)
    {
        this.installServicesDir = new File(externalServiceDirectory);
        usingMessageWritten = false;
    }

    // First step of unmasking a string literal.
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    // Unmasks a string literal with a repeating five-value XOR key.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
