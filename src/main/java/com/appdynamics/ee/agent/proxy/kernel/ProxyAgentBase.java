/*
 * Abstract BaseKernel for a proxy agent that handles PHP agent protobuf messages, filling the
 * kernel's hooks with proxy-side collaborators. Those are a call-stack decider, a per-call request
 * counter, SimpleBciEngine, MetricsOwner collectors and a JDBC exit monitor. Config lifecycle
 * hooks (apply, start, stop, reset, flush) are forwarded to the ConfigHandler owned by
 * AgentProxyService. When no service instance exists, most of them log a warning and return, while
 * recordConfigChange and handleErrorConfig skip silently. Subclasses supply protobuf translation
 * and REST request handling through the abstract methods. The running instance is fetched from
 * AgentBootstrap and cast to this type.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.AgentProxyService;
import com.appdynamics.ee.agent.proxy.ProcessCallStateRegistry;
import com.appdynamics.ee.agent.proxy.CallStackSnapshotDecider;
import com.appdynamics.ee.agent.proxy.CallStackRequestCounter;
import com.appdynamics.ee.agent.proxy.ConfigHandler;
import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.BaseKernel;
import com.fenvetra.ee.agent.appagent.kernel.ClockOffset;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotController;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ThresholdSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsOwner;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.util.SimpleBciEngine;
import com.fenvetra.ee.agent.util.BciEngine;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.FileSizeLimiter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;

public abstract class ProxyAgentBase extends BaseKernel {

    /**
     * Assigned at the end of the static block, after the lookup table is built.
     */
    static final Logger LOGGER;
    private static final String SPACE = " ";
    private static final String[] strings;

    static {
        // Thirteen slots, filled with the same stepping as in Proxy. The default branch fills slot
        // 0, case k fills slot k+1, and case 11 fills slot 12 and breaks.
        String[] decoded = new String[13];
        int index = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            // Each pass turns the current text into a char array with prepare, and decode then
            // XORs that array in place.
            String value = decode(prepare(encoded));
            switch (step) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    decoded[index] = value;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    decoded[index] = value;
                    index = 6;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    decoded[index] = value;
                    index = 7;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    decoded[index] = value;
                    index = 8;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    decoded[index] = value;
                    index = 9;
                    encoded = "";
                    step = 8;
                    continue;
                case 8:
                    decoded[index] = value;
                    index = 10;
                    encoded = "";
                    step = 9;
                    continue;
                case 9:
                    decoded[index] = value;
                    index = 11;
                    encoded = "";
                    step = 10;
                    continue;
                case 10:
                    decoded[index] = value;
                    index = 12;
                    encoded = "";
                    step = 11;
                    continue;
                case 11:
                    decoded[index] = value;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
        strings = decoded;
        // The logger name goes through the same prepare and decode path as the table entries.
        LOGGER = Logger.getLogger(decode(prepare("")));
    }

    public static ProxyAgentBase getInstance() {
        // Throws ClassCastException if the bootstrapped agent is not a ProxyAgentBase subclass.
        return (ProxyAgentBase) AgentBootstrap.getAgent();
    }
    
    public ProxyAgentBase() {
    }

    /**
     * Abstract members from here on form the subclass contract: shutdown, BT metric reporting,
     * building config and error messages from controller data, and REST request and response
     * handling.
     */
    public abstract void shutdownAgent();
    
    public abstract void reportBtMetrics(TransactionContext2 btCtx, PHPAgentProtobufs.BTMetrics metrics);
    
    public abstract void applyConfigRequest(PHPAgentProtobufs.ConfigRequest request);
    
    public abstract BackendCfg.BackendConfig buildBackendConfig(Map<String, List<BackendCfg.BackendRule>> backendRules);
    
    public abstract PHPAgentProtobufs.ErrorConfig.Builder buildErrorConfig(ErrorConfiguration errorConfig);

    public abstract void handleRequest(RestRequest request);
    
    public abstract void handleResponse(RestRequest response);
    
    public abstract PHPAgentProtobufs.TransactionConfig getTransactionConfig();
    
    public abstract PHPAgentProtobufs.ProcessCallGraphRequest getCallGraphRequest();

    @Override
    public Thread createThread(TransactionContext btCtx) {
        return null;
    }

    /** The proxy runs no thread of the processes it stands for. */
    @Override
    public Thread getThread(TransactionContext2 transactionContext) {
        return null;
    }

    @Override
    public String getExtraInfo() {
        return null;
    }
    
    @Override
    public String getAgentType() {
        // Returns the same slot as getAgentName, so getAgentType, getAgentName and getKernelName
        // all report one name.
        return strings[11];
    }

    @Override
    public void initExitPointHandlers(EntryPointDelegate[] entryPointHandlers,
            BackendConfigurable[] exitPointMonitors, ConcurrentKeyedMap<String, BackendConfigurable> exitHandlerMap, AgentContext appContext) {
        // The super call runs first so that its handlers are installed. The JDBC slot is then
        // replaced. The array is indexed by exit-point ordinal, so it must be longer than
        // JDBC.ordinal().
        super.initExitPointHandlers(entryPointHandlers, exitPointMonitors, exitHandlerMap, appContext);
        exitPointMonitors[TransactionExitPointType.JDBC.ordinal()] = new JdbcTransactionMonitorService();
    }
    
    @Override
    public void applyTimestampOffset(ClockOffset offset) {

        int flagCount = AgentFlags.counter;
        long offsetValue = 0;
        boolean addition = offset.isPositive();
        if (addition) {
            offsetValue = offset.getAmount().getValue();
            if (flagCount != 0) {
                offsetValue = -1 * offset.getAmount().getValue();
            }
        } else {
            offsetValue = -1 * offset.getAmount().getValue();
        }

        AgentProxyService.getInstance().getConfigHandler().applyTimeOffset(offsetValue);
        if (AgentFlags.toggle) {
            flagCount++;
            AgentFlags.counter = flagCount;
        }
    }
    
    @Override
    public CallStackTracker createCallStackCollector(Scheduler scheduler,
        SnapshotController snapshotService, CommonServices commonServices, boolean multinode)  {
        // Call-stack collection is delegated to CallStackSnapshotDecider, which is built from the
        // scheduler, the snapshot controller and the common services.
        return new CallStackSnapshotDecider(scheduler, snapshotService, commonServices);
    }
    
    @Override
    public void handleSnapshot(SnapshotService5 snapshotService) {
        // Stored statically in ProcessCallStateRegistry, so each call replaces the service that
        // registry users see.
        ProcessCallStateRegistry.setSnapshotService(snapshotService);
    }
    
    @Override
    public void recordConfigChange(long timeStamp, long itemId, String configItem) {
        // With no proxy service, the change is dropped without a log entry, unlike the lifecycle
        // hooks below.
        if(AgentProxyService.getInstance() != null)
        {
            AgentProxyService.getConfigHandler().recordConfigChange(timeStamp, itemId, configItem);
        }
    }

    @Override
    public void applyAgentConfig(AgentSettings agentConfig, Logger logger) {
        // Warns through the logger passed in, not LOGGER.
        try {
            ConfigHandler configHandler = getConfigHandler();
            configHandler.applyAgentConfig(agentConfig);
        } catch (InstanceNotFoundException e) {
            logger.warn(strings[0], e);
        }
    }
    
    /**
     * Shared lookup for the lifecycle hooks. It throws a checked exception so each caller logs its
     * own message, and every caller here catches it.
     */
    private ConfigHandler getConfigHandler() throws InstanceNotFoundException {
        if (AgentProxyService.getInstance() != null) {
            return AgentProxyService.getConfigHandler();
        } else {
            throw new InstanceNotFoundException(strings[12]);
        }
    }

    @Override
    public void flushConfig() {
        try {
            ConfigHandler configHandler = getConfigHandler();
            configHandler.flush();
        } catch (InstanceNotFoundException e) {
            LOGGER.warn(strings[7], e);
        }
    }

    @Override
    public void startConfigHandler() {
        try {
            ConfigHandler configHandler = getConfigHandler();
            configHandler.start();
        } catch (InstanceNotFoundException e) {
            LOGGER.warn(strings[3], e);
        }
    }

    @Override
    public RequestCounter getRequestCounter(RequestCounter.Type backendId) {
        // Creates a new counter on every call. Nothing is cached per backend.
        return new CallStackRequestCounter(backendId);
    }

    
    @Override
    public void stopConfigHandler() {
        try {
            ConfigHandler configHandler = getConfigHandler();
            configHandler.stop();
        } catch (InstanceNotFoundException e) {
            LOGGER.warn(strings[1], e);
        }
    }

    public abstract String formatMessage(Object target, String name, String value,
            Object[] args, int index);

    @Override
    public void resetConfigHandler() {
        try {
            ConfigHandler configHandler = getConfigHandler();
            configHandler.reset();
        } catch (InstanceNotFoundException e) {
            LOGGER.warn(strings[2], e);
        }
    }

    @Override
    public void handleErrorConfig(ErrorConfiguration errorConfiguration, Logger logger) {
        // Error config is ignored when no proxy service exists.
        if (AgentProxyService.getInstance() != null) {
            AgentProxyService.getConfigHandler().applyErrorConfig(errorConfiguration);
        }
    }

    @Override
    public void configureBciEngine(BciEngineService bciEngine, boolean isEnhance) {
        bciEngine.setEnabled(true);
    }


    @Override
    public void setTransactionFlag(boolean transactionDiscoveryFlag) {
        TransactionMonitor.discoveryEnabled = false;
    }

    @Override
    public BciEngine createDataStore(String migDirAbsPath, String uploadFilePath)
    {
        // createBciEngine routes through this method, so both factories return a new
        // SimpleBciEngine on every call.
        return new SimpleBciEngine();
    }


    @Override
    public void uploadFiles(File[] outFiles,
            FileSizeLimiter fileSizeLimiter, File hsErrFolder,
            FileFilter fileFilter)  {
        int flagCount = AgentFlags.counter;
        // The size limit is 125 MiB: 1024 * 1024 * 125 = 131,072,000 bytes, which fits in an int.
        int threshold = 1024 * 1024 * 125;
        SimpleDateFormat dateFormat = new SimpleDateFormat(strings[10]);
        // Dated output files are limited using the date pattern in slot 10 and the name in slot 8.
        fileSizeLimiter.limitDatedFiles(outFiles, threshold, strings[8], dateFormat);
        // File.listFiles returns null when the folder is not a readable directory, and that null
        // is passed on as it is.
        fileSizeLimiter.limitFiles(hsErrFolder.listFiles(fileFilter), threshold, strings[9]);
        if (flagCount != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }
    
    @Override
    public String getAgentName() {
        return strings[11];
    }

    @Override
    public String getKernelName() {
        return getAgentName();
    }

    @Override
    public BciEngine createBciEngine(String host, String port) {
        return createDataStore(host, port);
    }
    
    @Override
    public ThresholdSource createMetricCollector(MetricFactory metricFactory) {
        return new MetricsOwner(metricFactory);
    }
    
    @Override
    public ThresholdSource createIntervalMetricCollector(MetricFactory metricFactory, long granularity) {
        // Same as the collector above, but with an explicit granularity for interval metrics.
        return new MetricsOwner(metricFactory, granularity);
    }

    @Override
    public TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.DB;
    }

    @Override
    public void attachTransaction(CallStackTracker callStackCollector, TransactionContext snapshotCtx) {
        callStackCollector.removeNode(snapshotCtx);
    }
    
    @Override
    public void handleAppConfig(ApplicationConfiguration appConfig, TransactionMonitor trxMonitor, Logger logger) {
    }
    
    protected TransactionMatchPointConfig getMatchPointConfig(TransactionEntryPointType type)
    {
        // Assumes the handler registered for the type is an AbstractMatchPointHandler. Any other
        // handler type throws ClassCastException.
        return ((AbstractMatchPointHandler)TransactionMonitor.getEntryPointHandler(type)).getMatchPointConfig();
    }

    @Override
    public boolean isCallGraphEnabled() {
        // Call graphs are reported as disabled for this kernel.
        return false;
    }
    
    public static String formatErrorThreshold(PHPAgentProtobufs.Error error, String threshold) {
        // Appends a space and one level word for E_NOTICE, E_WARNING or E_ERROR. For example, "t"
        // with E_WARNING becomes "t " plus slot 6. Any other level, or no threshold at all,
        // returns null instead.
        if (error.hasPhpErrorThreshold()) {
            switch (error.getPhpErrorThreshold()) {
            case E_NOTICE:
                threshold += (SPACE + strings[4]);
                break;
            case E_WARNING:
                threshold += (SPACE + strings[6]);
                break;
            case E_ERROR:
                threshold += (SPACE + strings[5]);
                break;
            default:
                return null;
            }
        } else {
            return null;
        }
        return threshold;
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        // A one-character input is XORed with 0x23 here, and decode then applies key 31 at
        // position 0, so the net key is 0x23 ^ 0x1F = 0x3C. Longer inputs get no extra step.
        if (chars.length == 1) {
            chars[0] ^= 0x23;
        }
        return chars;
    }

    // XOR-decodes one entry of the obfuscated string table
    private static String decode(char[] chars) {
        // Keys repeat every five positions: 31, 59, 34, 122 and 35. The result is interned so
        // equal entries share one instance.
        int length = chars.length;
        for (int pos = 0; length > pos; pos++) {
            char ch = chars[pos];
            int key;
            switch (pos % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[pos] = (char) (ch ^ key);
        }
        return new String(chars).intern();
    }
    
}
