package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemorySnapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotDecision;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentExitCallMethodDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionExitCallMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CacheMapUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedBackend;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.StoredException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.SqlCache;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotDataSummary;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.ElementQueue;
import com.fenvetra.ee.util.javaspecific.CorrelationInfo;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Proxy service that processes the messages sent by remote agents.
 */
public class AgentProxyService  implements ProxyComponent, ServicePropertyListener 
{
    static final Logger logger;
    /**
     * Assigned in setServiceContext, so getInstance returns null until the kernel has handed this
     * service its context; a second call replaces it with the newer object.
     */
    private static AgentProxyService instance;
    /**
     * Used by configure and start to reach the kernel's config manager; both throw a
     * NullPointerException if setServiceContext has not run first.
     */
    private ServiceContext2 serviceContext;

    /** Registry of business transactions */
    private static final BusinessTransactionRegistry btRegistry;
    /**
     * One handler is shared by every message; processErrorInfo passes each protobuf Error to it in
     * order.
     */
    private static final ErrorMessageHandler loggerErrorMsgHandler;
    /**
     * Built over the exit point metrics recorder's store, the same store that
     * customMetricAggregatorFactory refers to, so categorized exit-call data and custom metrics
     * land in one place.
     */
    private static final ComponentExitCallMethodDataHolder componentExitCallMethodDataHolder;
    /**
     * The same monitor whose registry is held in btRegistry; some paths reach the registry through
     * this field and others through btRegistry.
     */
    private static final TransactionMonitor txMonitor;
    /** IDs cache used by the proxy service as 'locks' in handling the different message types */
    private static final BoundedCache<String, String> requestIDMap;
    /**
     * The cast runs during class initialization; its flush count is saved into a context when a
     * named or cross-app snapshot policy fires, and flushIfUnchanged is called with that count in
     * resetOldBTInfo.
     */
    private static final CallStackRequestCounter diagSessionReqCounter;
    /**
     * Per-BT slow counter: isOverloaded decides whether slow thresholds go into a BTInfoResponse,
     * and tryAcquire decides whether a SLOW-triggered snapshot is kept.
     */
    private static final RequestCounter slowRequestCounter;
    /**
     * Per-BT error counter: isOverloaded decides whether the response asks for snapshots on error,
     * and tryAcquire decides whether an ERROR-triggered snapshot is kept.
     */
    private static final RequestCounter errorRequestCounter;
    /**
     * Registered in start as the listener for config data changes, told of property changes in
     * servicePropertyChanged, and asked for serialized config bytes in getConfig.
     */
    private static final ConfigHandler configHandler;
    private static final MetricFactory customMetricAggregatorFactory;

    static {
        // Filled before anything else in the block because the logger name right after it, and
        // every log message in the class, is read from this table by index.
        stringTable = new String[] {
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
        };
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        btRegistry = TransactionMonitorService4.getMonitor().getBusinessTransactionRegistry();
        loggerErrorMsgHandler = new ErrorMessageHandler();
        componentExitCallMethodDataHolder = new ComponentExitCallMethodDataHolder(TransactionMonitorService4.getInstance()
                .getExitPointMetricsRecorder().getStore());
        txMonitor = TransactionMonitorService4.getMonitor();
        requestIDMap = ProcessCallStateRegistry.getStringCache();
        diagSessionReqCounter = (CallStackRequestCounter) RequestCounter.getDiagnostic();
        slowRequestCounter = RequestCounter.getSlow();
        errorRequestCounter = RequestCounter.getError();
        configHandler = new ConfigHandler();
        customMetricAggregatorFactory = TransactionMonitorService4.getInstance().getExitPointMetricsRecorder().getStore();
    }

    /**
     * Static so other proxy classes can reach the handler without an AgentProxyService instance;
     * the handler exists from class load, before setServiceContext.
     */
    public static ConfigHandler getConfigHandler() {
        return configHandler;
    }

    /**
     * Returns the same table entry that configure uses as the service name when it registers the
     * first property listener.
     */
    public String getName()
    {
        return stringTable[36];
    }

    /**
     * Static access to the object last given a context; callers must expect null before the kernel
     * has called setServiceContext.
     */
    public static AgentProxyService getInstance() {
        return instance;
    }
    
    /**
     * Publishes this object as the static instance before storing the context, so getInstance
     * works as soon as the kernel wires the service.
     */
    public void setServiceContext(ServiceContext2 serviceContext) {
        instance = this;
        this.serviceContext = serviceContext;
    }

    /**
     * Proxy settings are read from the config properties first, then this object subscribes to one
     * property under this service's name and to a second property under another service name;
     * servicePropertyChanged tells the two apart by property name alone.
     */
    public void configure(ConfigData configData) throws ConfigurationException {
        ProxySettings.initialize(configData.getProperties());
        this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(stringTable[36], new String[] {stringTable[45]},this);
        this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(stringTable[61], new String[] {stringTable[47]},this);
    }

    /**
     * Config data listening begins only at start, so config changes made between configure and
     * start do not reach configHandler.
     */
    public void start() throws StartException {
        this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(stringTable[37], configHandler);
    }

    /**
     * Runs once the kernel reports all services started, so the flushed config can draw on
     * services that were not ready during start.
     */
    public void allServicesStarted() {
        ProxyAgentBase.getInstance().flushConfig();
    }

    /**
     * Does nothing; the listeners registered in configure and start stay registered.
     */
    public void stop() throws StopException {
    }
    
    /**
     * Does nothing; hot disable and hot enable leave message handling and listeners as they are.
     */
    public void hotDisable() {
    }

    public void hotEnable() {
    }

    /**
     * Applies changes of the watched service and application properties.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String property, String newValue) {
        // The two property checks are independent ifs, so each call is compared against both
        // names; a value that does not parse as a boolean counts as false and disables the
        // feature.
        if (stringTable[45].equals(property)) {
        	logger.debug(stringTable[46] + property + stringTable[48] + newValue);
        	boolean enabled = StringUtil.parseBoolean(newValue, false);
            // The enable flag goes to MonitorConfigUtil first and to configHandler second, so the
            // handler is told only after the monitor setting has changed.
            MonitorConfigUtil.setEnabled(enabled);
            //notify config handler of change
            configHandler.setServicePropertyEnabled(enabled);
        }
        if (stringTable[47].equals(property)) {
        	logger.debug(stringTable[46] + property + stringTable[48] + newValue);
        	// The second property affects only configHandler and leaves MonitorConfigUtil
        	// untouched.
        	boolean enabled = StringUtil.parseBoolean(newValue, false);
            configHandler.setAppPropertyEnabled(enabled);
        }
    }
    
    /**
     * Maps the remote metric's rollup and hole handling enums onto the controller's constants,
     * asks the shared factory for an aggregator and adds the value; the aggregator type is never
     * reassigned, so every custom metric is created with AVERAGE aggregation, and a protobuf value
     * that matches no case takes the default of AVERAGE, INDIVIDUAL or REGULAR_COUNTER.
     */
    @Override
    public void processCustomMetric(PHPAgentProtobufs.CustomMetric customMetric) {
        boolean trace = RuntimeFlags.enabled;
        MetricAggregatorType aggregatorType = MetricAggregatorType.AVERAGE;
        MetricTimeRollupType timeRollupType = MetricTimeRollupType.AVERAGE;
        switch (customMetric.getTimeRollup())
        {
            case AVERAGE:      
            	timeRollupType = MetricTimeRollupType.AVERAGE;
            	if (!trace) break;
            case SUM:
                timeRollupType = MetricTimeRollupType.SUM;
                if (!trace) break;
            case CURRENT:
                timeRollupType = MetricTimeRollupType.CURRENT;
                if (!trace) break;
            default:
        	timeRollupType = MetricTimeRollupType.AVERAGE;
                break;
        }
        
        MetricClusterRollupType clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
        switch (customMetric.getClusterRollup())
        {
            case INDIVIDUAL:
            	clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
            	if (!trace) break;
            case COLLECTIVE:
            	clusterRollupType = MetricClusterRollupType.COLLECTIVE;
            	if (!trace) break;
            default:
        	clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
                break;
        }
        
        MetricHoleHandlingType holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;
        switch (customMetric.getHoleHandling())
        {
            case RATE_COUNTER:      
            	holeHandlingType = MetricHoleHandlingType.RATE_COUNTER;
            	if (!trace) break;
            case REGULAR_COUNTER:
            	holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;
            	if (!trace) break;
            default:
        	holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;
                break;
        }
        
        // A metric that cannot be created or aggregated is logged and its value dropped, so a bad
        // custom metric never stops the caller.
        MetricAggregator aggregator;
        try {
            MetricData metricData = new MetricData(customMetric.getName(), aggregatorType, timeRollupType, clusterRollupType, holeHandlingType);
            aggregator = customMetricAggregatorFactory.createAggregator(metricData);
        } catch (MetricCreationException e) {
            logger.error(stringTable[62]);
            return;
        } catch (MetricAggregationException e) {
            logger.error(stringTable[63]);
            return;
        }
        // The value is added only after an aggregator was obtained; both failure branches return
        // first.
        aggregator.addValue(customMetric.getValue());
    }

    /**
     * Handles the end-of-request message: it re-resolves the business transaction from the
     * embedded BTInfoRequest with fallbacks on, checks the message against the stored
     * SnapshotContext, then reports metrics, any snapshot, errors and info point metrics. Each
     * early return records its own health metric; the normal path and the exception path both
     * record BTDETAILS4 at the end.
     */
    @Override
    public void processBTDetails(PHPAgentProtobufs.BTDetails btDetails)
    {
        ProxyHealthMonitor.markStart();
        TransactionContext2 ctc = null;
        // The embedded request carries the request ID, message ID and correlation used by every
        // step below.
        PHPAgentProtobufs.BTInfoRequest fake = btDetails.getBtInfoRequest();
        long requestID = fake.getRequestID();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(BtDetailsFormatter.appendDetails(btDetails, null));
            }

            // self resolution is skipped when the remote agent asks for it in the correlation
            boolean correlationSelfResolve = true;
            // Without a correlation the flag stays true, and an uncorrelated request never records
            // a call chain below.
            if (fake.hasCorrelation()) {
                PHPAgentProtobufs.Correlation correlation = fake.getCorrelation();
                correlationSelfResolve = !correlation.getDoNotSelfResolve();
            } 

            // Fallbacks are on here, unlike in processBTInfoRequest, so a BT that was missing when
            // the request started may be created now; if none can be found or created, the request
            // ID's registry entry is fetched and the message is dropped.
            ResolvedTransaction tctx = getOrCreateTransaction(fake, correlationSelfResolve, true);
            if (tctx==null) {
                logger.warn(AgentProxyService.stringTable[59]);
                ProcessCallStateRegistry.fetchEntry(requestID);
                ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTDETAILS1);
                return;
            }                                            

            long messageID = fake.getMessageID();

            SnapshotContext context = null;

            PHPAgentProtobufs.BTInfoResponse rsp = null; 
            PHPAgentProtobufs.BTDetails.BTInfoState btInfoState = btDetails.getBtInfoState();
            // REQUEST_SENT is the first message for a request that is still running, while
            // RESPONSE_RECEIVED closes it; other states skip the context checks but still report
            // metrics.
            switch (btInfoState) {
                case REQUEST_SENT:
                {
                    // Taken under the same per-ID lock as processBTInfoRequest, so the two cannot
                    // interleave their changes to this request's context.
                    synchronized (getRequestIDLock(requestID)) {
                        context = ProcessCallStateRegistry.getEntry(requestID);

                        if (logger.isDebugEnabled()) {
                            logger.debug(AgentProxyService.stringTable[54] + requestID + AgentProxyService.stringTable[57] + messageID);
                        }

                        // No stored response means no BTInfoRequest was answered for this ID, so a
                        // placeholder context is registered for it.
                        if (context == null || context.getBtInfoResponse() == null) {
                            logger.warn(AgentProxyService.stringTable[56] + requestID + AgentProxyService.stringTable[53]);
                            // no BTInfoRequest was seen for this request, so a placeholder context is created
                            context = new SnapshotContext();
                            ProcessCallStateRegistry.putEntry(requestID, context);
                            if (RuntimeFlags.enabled) {
                                resetOldBTInfo(requestID, context);
                            }
                        } else {
                            resetOldBTInfo(requestID, context);
                        }

                        // Marking the context active makes a later BTInfoRequest with this request
                        // ID drop its entry and return null.
                        context.setActive(true);
                        break;
                    }
                }
                // A closing message is processed only if the stored response has the same message
                // ID; for example a stored response with message ID 3 and details with message ID
                // 2 log an error, fetch the entry and stop. This branch reads the registry without
                // the per-ID lock.
                case RESPONSE_RECEIVED:
                {
                    context = ProcessCallStateRegistry.getEntry(requestID);
                    if (context == null || context.getBtInfoResponse() == null) {
                        logger.error(AgentProxyService.stringTable[49] + requestID + AgentProxyService.stringTable[50]);
                        ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTDETAILS2);
                        return;
                    }

                    rsp = context.getBtInfoResponse();
                    if (rsp.getMessageID() != messageID) {
                        logger.error(AgentProxyService.stringTable[51] + requestID + AgentProxyService.stringTable[52] + rsp.getMessageID() + AgentProxyService.stringTable[55] + messageID);

                        ProcessCallStateRegistry.fetchEntry(requestID);
                        ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTDETAILS3);
                        return;
                    }
                } break;
                default:
                    break;
            }

            //save mapping of the start of correlation point with the BusinessTransaction if there was no self resolution done
            if (!correlationSelfResolve) {
               List<CallerChainEntry> chain = tctx.correlations;
                  if (chain != null) {
                     CallerChainEntry correlationTargetExit = chain.get(chain.size()-1);
                     String exitCallName = correlationTargetExit.getName();
                     TransactionExitPointType exitPointType = correlationTargetExit.getExitPointType();
                     AgentContext.getInstance().getCallChainRecorder().recordCallChain(exitCallName, chain, exitPointType, null);
                  }
            }
            // A cross-app backend ID is queued as pending so the exit call registry can resolve it
            // later.
            if (fake.hasCrossAppCorrelationBackendId()) {
                long crossAppBackendId = fake.getCrossAppCorrelationBackendId();
                txMonitor.getBusinessTransactionRegistry().getExitCallRegistry().addPendingId(Long.valueOf(crossAppBackendId));
            }

            // Installs the context as the monitor's current transaction; the finally block below
            // clears it even when a later step throws.
            ctc = getCTC(tctx, fake);

            BusinessTransaction2 bt = tctx.transaction;

            PHPAgentProtobufs.BTMetrics btm = btDetails.getBtMetrics();            
            PHPAgentProtobufs.SnapshotInfo php_snapshotInfo = btDetails.hasSnapshotInfo() ? btDetails.getSnapshotInfo() : null;
            // The start time must be set before reportBTMetric, which completes the context's
            // cache map.
            setStartTime(ctc,btm,php_snapshotInfo);
            reportBTMetric(bt, ctc, btm);            
            
            if (logger.isDebugEnabled()) {
                logger.debug(printBTDetailsSummary(bt, btDetails, rsp, ctc));
            }
                        
            // A snapshot is processed only for a BT with a positive ID, so the context passed in
            // may be null only for states that skipped the switch checks.
            if (php_snapshotInfo != null && bt.getId() > 0) {
                processSnapshot(requestID, context, php_snapshotInfo, bt, ctc);
            }

            if (btDetails.hasErrors()) {
                PHPAgentProtobufs.BTErrors errors = btDetails.getErrors();
                reportBTErrors(errors);
            }

            if (btDetails.getInfoPointMetricsCount() > 0) {
                reportInfoPointMetrics(btDetails.getInfoPointMetricsList());
            }

            // Only the closing state calls fetchEntry for the ID; after REQUEST_SENT the entry
            // stays for the later response.
            if (btInfoState == PHPAgentProtobufs.BTDetails.BTInfoState.RESPONSE_RECEIVED)  {
                ProcessCallStateRegistry.fetchEntry(requestID);
            }
        } catch (Exception t) {
            logger.error(AgentProxyService.stringTable[58],t);
        } finally {
            resetCTC(ctc);
        }

        ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTDETAILS4);
    }

    /**
     * A message whose metrics carry no timestamp takes the snapshot's timestamp when a snapshot
     * was sent; with neither, the cache keeps the start time it already had.
     */
    private void setStartTime(TransactionContext2 ctc, PHPAgentProtobufs.BTMetrics btm, PHPAgentProtobufs.SnapshotInfo php_snapshotInfo) {
        CacheMapUtil cache = ctc.getCacheMap();
        if (btm.hasTimestamp()) {
            cache.setStartTime(btm.getTimestamp());
            if (!RuntimeFlags.enabled) return;
        }
        if (php_snapshotInfo != null) {
            PHPAgentProtobufs.Snapshot snapshot = php_snapshotInfo.getSnapshot();            
            cache.setStartTime(snapshot.getTimestamp());
        }
    }

    /**
     * Queues the backend ID for re-resolution unconditionally, unlike the correlation paths, which
     * use addPendingIdIfNotIgnored.
     */
    @Override
    public void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution srr) {
        btRegistry.getExitCallRegistry().addPendingId(srr.getBackendId());
    }


    /**
     * Builds a ProcessSnapshotData from a process snapshot message and hands it to the snapshot
     * service. A negative snapshot request ID takes the summary time from the message itself;
     * otherwise the queued current request must exist and gives the time; with neither the message
     * is logged and dropped before the try block, so the finally block that clears the queued
     * request does not run for it.
     */
    @Override
    public void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot psd) {
        boolean trace = RuntimeFlags.enabled;
        ProcessSnapshotNodeRequest thisRequest = ProcessSnapshotQueue.getCurrentRequest();
        String summary;
        summaryText: {
            if (psd.getSnapshotRequestID() < 0) {
                // Timestamps from the remote side are converted to server time with the agent's
                // clock skew handler before being shown in the summary.
                long ts = txMonitor.getAgentStatus().getSkewHandler().toServerTime(psd.getTimestamp());
                summary = stringTable[5] + new Date(ts);
                if (!trace) break summaryText;
            }
            if (thisRequest != null) {
               long ts = txMonitor.getAgentStatus().getSkewHandler().toServerTime(thisRequest.getTimestamp());
               summary = stringTable[9] + new Date(ts);
               if (!trace) break summaryText;
            }
            logger.warn(AgentProxyService.stringTable[3] + psd.getSnapshotRequestID());
            return;
        }

        ProcessSnapshotData processSnapshotToLic = new ProcessSnapshotData();
        try {
            ProcessSnapshotDataSummary pssum = new ProcessSnapshotDataSummary();
            processSnapshotToLic.setProcessSnapshotDataSummary(pssum);
            pssum.setSummary(summary);
            
            ProcessAllocationGraphData padata = new ProcessAllocationGraphData();
            processSnapshotToLic.setAllocationData(padata);
            ProcessAllocationGraph pa = new ProcessAllocationGraph();
            padata.setAllocationGraph(pa);

            // Process the allocation elements
            List psa_eList = psd.getProcessAllocationGraph().getAllocationElementsList();
            int numOfRootAllocationElements = psd.getProcessAllocationGraph().getNumOfRootElements();
            pa.setTotalElementCount(psa_eList.size());

            ProtoDtoConverter converter = new ProtoDtoConverter(psa_eList);            
            
            //allocationElement
            if (!psa_eList.isEmpty()) {
                ElementQueue g = converter.convertAllocationElements();
    
                AllocationElement[] root = new AllocationElement[numOfRootAllocationElements];
            
                for (int i=0;i<numOfRootAllocationElements;i++) {
                    root[i] = (AllocationElement) g.get(i);
                    if(trace) break;
                }
    
                pa.setRoots(root);
                pa.setAllocationElementQueue(g);
                pa.setNumRoots(numOfRootAllocationElements);
            }

            ProcessCallGraphData pdata = new ProcessCallGraphData();
            processSnapshotToLic.setSnapshotData(pdata);
                    
            ProcessCallGraph pc = new ProcessCallGraph();
            pdata.setCallGraph(pc);    
                    
            // BT calls are copied only when there are any, so an absent list stays unset rather
            // than empty.
            if (psd.getBtCallsCount() > 0) {
               processSnapshotToLic.setBtCalls(PythonErrorConfigMapper.convertBtCalls(psd.getBtCallsList()));
            }
            
            List ps_eList = psd.getProcessCallGraph().getCallElementsList();
            int numOfRoots = psd.getProcessCallGraph().getNumOfRootElements();   
            long processSnapshotRQID = psd.getSnapshotRequestID();
            pc.setTotalElementCount(ps_eList.size());

            // The call graph is converted without a transaction context because a process snapshot
            // is not bound to one business transaction.
            TransactionMatchCriteria f = new TransactionMatchCriteria(ps_eList, null);
            // Roots are taken from the front of the converted queue the same way as for the
            // allocation graph.
            if (!ps_eList.isEmpty()) {
                ElementQueue g = f.toCallElements(true);
                CallElement[] rootEls = new CallElement[numOfRoots];
                
                for (int i=0;i<numOfRoots;i++) {
                    rootEls[i] = (CallElement) g.get(i);
                    if(trace) break;
                }
                pc.setRoots(rootEls);
                pc.setCallElementQueue(g);
                pc.setNumRoots(numOfRoots);
            }
                
            // Component, node and application IDs come from the agent status, the application ID
            // being parsed from its string form.
            pssum.setSnapshotRequestID(processSnapshotRQID);

            pssum.setApplicationComponentId(txMonitor.getAgentStatus().getComponentID());
            pssum.setApplicationComponentNodeId(txMonitor.getAgentStatus().getNodeID());
            pssum.setApplicationId(StringUtil.parseLong(txMonitor.getAgentStatus().getApplicationID()));
            pssum.setHasDeepDiveData(true);
            pssum.setHasDeepDiveAllocationData(true);
            pssum.setRequestGUID(psd.getGuid());
            
            //compute the duration of transaction in milliseconds
            pssum.setTimeTakenInMilliSecs(ProcessSnapshotQueue.sumCallTime(pdata));
            //Server start time is the snapshot timestamp adjusted for clock skew
            pssum.setServerStartTime(txMonitor.getAgentStatus().getSkewHandler().toServerTime(psd.getTimestamp()));
            pssum.setLocalStartTime(psd.getTimestamp());
            
            // The process ID is attached as the single transaction property.
            processSnapshotToLic.setTransactionProperties(new NameValuePair[] {new NameValuePair(AgentProxyService.stringTable[6], psd.getProcessID())});
            ProcessCallStateRegistry.getSnapshotService().submitProcessSnapshot(processSnapshotToLic);

        } catch (Exception e) {
            logger.error(AgentProxyService.stringTable[4],e);
        } finally {
            // Runs after success and after a caught exception alike, so a failed requested
            // snapshot still releases the queued request.
            boolean isDebug = logger.isDebugEnabled();
            long processSnapshotRQID = psd.getSnapshotRequestID();
            // Null out any request only if we were processing one
            if (processSnapshotRQID >= 0) {
                ProcessSnapshotQueue.clearCurrentRequest();
                if (isDebug) {
                    logger.debug(AgentProxyService.stringTable[7] + String.valueOf(processSnapshotRQID));
                }
            } else {
                if (isDebug) {
                    logger.debug(AgentProxyService.stringTable[8]);
                }
            }            
        }
    }


    /**
     * Times the report under the ERRORS health metric through reportAppException.
     */
    @Override
    public void processAppException(PHPAgentProtobufs.ExceptionInfo btError) {
        reportAppException(btError);
    }
    
    /**
     * Reports the incoming instance tracking data to the memory monitor.
     */
    @Override
    public void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instances) {
        boolean trace = RuntimeFlags.enabled;
        MemoryConfigApplier mon = ObjectMonitorService.getMemoryMonitor();
        for (int i=0,len=instances.getInstancesCount();i<len;i++) {
            PHPAgentProtobufs.InstanceInfo inst = instances.getInstances(i);
            MemorySnapshot s = new MemorySnapshot(inst.getName(), null, inst.getCount(), inst.getSize());
            mon.registerInfo(s);
            if(trace) break;
        }
    }

    /**
     * Builds the debug text for processBTDetails: with no stored response only the BT ID is shown;
     * with one, the response's slow threshold is compared with the current minute's threshold, so
     * for example a response that said 200 while the evaluator now holds 250 is shown as out of
     * date. No current thresholds means not out of date.
     */
    private String printBTDetailsSummary(BusinessTransaction2 bt, PHPAgentProtobufs.BTDetails btDetails,
                                         PHPAgentProtobufs.BTInfoResponse rsp,
            TransactionContext2 ctc) {

        if (rsp == null) {
            return AgentProxyService.stringTable[60]
              + bt.getId();
        } else {
            // see if the threshold information that was in the response is out of date
            boolean thresholdIsOutOfDate = false;
            BTCurrentMinuteThresholds currentThresholds = AgentContext.getInstance().getThresholdEvaluator().getCurrentThresholds(bt);
            if (currentThresholds != null && rsp.getCurrentSlowThreshold() != currentThresholds.getSlowThreshold())
                thresholdIsOutOfDate = true;

            return BtDetailsFormatter.appendDetailsWithResponse(btDetails, null, rsp, thresholdIsOutOfDate, ctc.getEntryPointType().name()).toString();

        }
    }

    /**
     * Compares the reported time with the BT's thresholds, marks slow and error state on the
     * context, completes the context's cache map with the time taken, then reports the BT metrics
     * and the backend exit call metrics, in that order.
     */
    private void reportBTMetric(BusinessTransaction2 bt, TransactionContext2 ctc, PHPAgentProtobufs.BTMetrics btMetrics) {
        int timeSpent = btMetrics.getTimeTaken();
        
        ThresholdComparison thresholdComparison = AgentContext.getInstance().getThresholdEvaluator().compare(bt, timeSpent);
        // A null comparison or any result other than SLOW or EXTREMELY_SLOW leaves the context's
        // slow state unchanged.
        if (thresholdComparison != null) {
        	switch(thresholdComparison.getResult()) {
	            case SLOW:
	            case EXTREMELY_SLOW:
	                ctc.setSlow(thresholdComparison.getSlowState());
	                break;
	            default:
	                break;
        	}
        }
                

        // The error is recorded on the agent state before complete is called on the same context.
        boolean isError = btMetrics.getIsError();
        if (isError) {
            ctc.getCacheMap().getAgentState().recordError();
        }

        ctc.getCacheMap().complete((TransactionContext) ctc, null, timeSpent);

        ProxyAgentBase.getInstance().reportBtMetrics(ctc, btMetrics);

        reportBackendExitCallMetrics(bt, btMetrics.getBackendMetricsList());
    }

    /**
     * Every BTInfoResponse starts from this builder, which asks for no snapshot of any kind; each
     * path below turns on only the flags that apply.
     */
    private PHPAgentProtobufs.BTInfoResponse.Builder makeNoSnapshotRequiredBTInfoResponse(int msgId, long requestId) {
        PHPAgentProtobufs.BTInfoResponse.Builder b = PHPAgentProtobufs.BTInfoResponse.newBuilder();
        b.setMessageID(msgId);
        b.setRequestID(requestId);
        b.setIsSnapshotRequired(false);
        b.setSendSnapshotIfError(false);
        b.setSendSnapshotIfContinuing(false);
        return b;
    }


    /**
     * Serialization of the config for the remote agent is done entirely by configHandler.
     */
    @Override
    public byte[] getConfig(PHPAgentProtobufs.ConfigRequest configRequest) {
        return configHandler.buildConfig(configRequest);
    }

    /**
     * Process BTInfoRequest from PHP agent
     */
    @Override
    public PHPAgentProtobufs.BTInfoResponse processBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfo) {
    	boolean trace = RuntimeFlags.enabled;
        ProxyHealthMonitor.markStart();
        try {
            // Each canceled ID's context is fetched and its snapshot state reset; resetOldBTInfo
            // accepts a null context for an ID with no entry.
            List<Long> oldTransactions = btInfo.getTransactionsToCancelList();
            for (long transactionID : oldTransactions) {
                SnapshotContext context = ProcessCallStateRegistry.fetchEntry(transactionID);
                resetOldBTInfo(transactionID, context);
                if(trace) break;
            }

            // Set once the snapshot state has been turned on, so the catch block knows whether
            // that state must be undone.
            boolean reset = false;
            long requestID = btInfo.getRequestID();
            int messageID = btInfo.getMessageID();
            
            SnapshotContext context = null;
            TransactionContext2 ctc = null;
            PHPAgentProtobufs.BTInfoResponse.Builder builder = makeNoSnapshotRequiredBTInfoResponse(messageID, requestID);
            try {
                if (logger.isDebugEnabled())  {
                    logger.debug(BtDetailsFormatter.appendInfoRequest(btInfo, null));
                }

                PHPAgentProtobufs.BTInfoResponse rsp;
                String requestIDLock = getRequestIDLock(requestID);
                synchronized (requestIDLock) {
                    context = ProcessCallStateRegistry.getEntry(requestID);
                    lookup: {
                        // No context means this is the first message for the ID; a new context is
                        // stored and the active and message-order checks are skipped.
                        if (context == null) {
                            if (logger.isDebugEnabled())
                                logger.debug(AgentProxyService.stringTable[30] + requestID + AgentProxyService.stringTable[33] + messageID);
                            context = new SnapshotContext();
                            ProcessCallStateRegistry.putEntry(requestID, context);
                            if (!trace) break lookup;
                        }

                        // An active context means the REQUEST_SENT details for this ID were
                        // already handled, so the request is answered with null and fetchEntry is
                        // called for the ID.
                        if(context.isActive()) {
                            if (logger.isDebugEnabled())
                                logger.debug(AgentProxyService.stringTable[29] + requestID + AgentProxyService.stringTable[33] + messageID);

                            ProcessCallStateRegistry.fetchEntry(requestID);
                            ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST2);

                            return null;
                        }

                        // A stored response with a higher message ID means this request is older
                        // than one already answered; for example stored 4 and incoming 3 get the
                        // no-snapshot response. Incoming 5 first resets the old snapshot state and
                        // continues, while message ID 1 continues without a reset.
                        if(context.getBtInfoResponse().getMessageID() > messageID) {
                            if (logger.isDebugEnabled())
                                logger.debug(AgentProxyService.stringTable[28] + requestID);

                            rsp = builder.build();
                            ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST3);

                            return rsp;
                        } else if (messageID > 1) {
                            resetOldBTInfo(requestID, context);
                        }
                    }

                    // Fallbacks are off, so only BTs already known are found here; creation is
                    // left to processBTDetails.
                    ResolvedTransaction tctx = getOrCreateTransaction(btInfo, false, false);
                    
                    // fall back to a default business transaction once the registry has reached its limit
                    if (tctx==null && txMonitor.getBusinessTransactionRegistry().getActiveCount() + txMonitor.getBusinessTransactionRegistry().getTransactionCount() >= AgentContext.getInstance().getMaxBusinessTransactions()) {
                        BusinessTransaction2 otherBT = btRegistry.find(AgentProxyService.stringTable[27], AgentBootstrap.getAgent().getEntryPointType(), null);
                        if (otherBT != null && AgentContext.getInstance().getOverflowTransactions() != null) {
                            tctx = new ResolvedTransaction(otherBT);
                            if(tctx != null) {
                               context.setFlagged(true);
                               context.setLastSeenTime(tctx.transaction.getId());
                            }
                        }
                        
                    }

                    // Without a BT the response is built from the no-snapshot builder, so the
                    // remote agent gets no thresholds or snapshot flags.
                    if (tctx==null) {
                        if (logger.isDebugEnabled())
                            logger.debug(AgentProxyService.stringTable[32]);
                        rsp = context.buildBtInfoResponse(builder);
                        ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST4);

                        return rsp;
                    }

                    BusinessTransaction2 bt = tctx.transaction;

                    long btId = bt.getId();
                    
                    //allocate thresholds 
                    int slowThreshold = -1;
                    int verySlowThreshold = -1;

                    BTCurrentMinuteThresholds currentThresholds = AgentContext.getInstance().getThresholdEvaluator().getCurrentThresholds(bt);
                    if(currentThresholds != null) {
                        slowThreshold = currentThresholds.getSlowThreshold();                
                        verySlowThreshold = currentThresholds.getVerySlowThreshold();                                    
                    }

                    ctc = getCTC(tctx, btInfo);

                    // Only an uncorrelated request receives the last-minute average response time,
                    // and only when the BT had calls in that minute.
                    if (ctc.isCorrelated() == false) {
                        TransactionMetrics metrics = bt.getMetrics();
                        if (metrics.getCallCount() > 0) {
                            builder.setAverageResponseTimeForLastMinute(metrics.getAverageResponseTime());
                        }
                    }

                    // Under overload the context is marked unsampled and the response is returned
                    // before setStartTimeAndReport and snapshot evaluation.
                    if(AgentContext.getInstance().isOverloaded()) {
                        ctc.setSampled(false);
                        if (logger.isDebugEnabled())
                            logger.debug(AgentProxyService.stringTable[31]);
                        return context.buildBtInfoResponse(builder);
                    }

                    context.setStartTimeAndReport(bt.getId(), !ctc.isCorrelated());

                    // An uncorrelated request is the start of a snapshot decision; a positive
                    // decision sets reset, enables the snapshot in the context and returns at
                    // once, so that response carries no thresholds or error flag.
                    if (!ctc.isCorrelated()) {
                        // Updates the agent with the snapshot enabled/disabled configuration for incoming cross app snapshots
                        if (btInfo.hasIncomingCrossAppSnapshotEnabled())
                            txMonitor.getCrossAppSnapshotState().setIncomingSnapshotEnabled(btInfo.getIncomingCrossAppSnapshotEnabled());

                        SnapshotDecision policy = ProcessCallStateRegistry.getSnapshotService().evaluateRequest(ctc);
                        context.setPolicy(policy);
                        if (policy.shouldSnapshot()) {
                            reset = true;
                            builder.setIsSnapshotRequired(true);
                            context.setSnapshotEnabled(true);
                            context.setPolicy(policy);

                            // For a named policy or the cross-app policy, the diagnostic counter's
                            // flush count is kept in the context's time-spent field;
                            // resetOldBTInfo passes it to flushIfUnchanged when the request ends.
                            if (policy.getPolicyName()!=null || policy.getPolicy() == SnapshotPolicy.CROSS_APP_POLICY) {
                               context.setTimeSpent(diagSessionReqCounter.getFlushCount());
                            }

                            return context.buildBtInfoResponse(builder);
                        }
                    } else {
                        // A correlated request is part of a snapshot started upstream, so it is
                        // asked to send a snapshot if one is continuing.
                        assert btInfo.hasCorrelation() : AgentProxyService.stringTable[26];
                        builder.setSendSnapshotIfContinuing(true);
                    }
                    
                    // Slow thresholds are sent only while the BT's slow counter is not overloaded,
                    // so the remote agent stops flagging slow requests for a busy BT.
                    if (slowThreshold != -1 && !slowRequestCounter.isOverloaded(btId)) {
                        builder.setCurrentSlowThreshold(slowThreshold);
                    }
                    
                    if (verySlowThreshold != -1 && !slowRequestCounter.isOverloaded(btId)) {
                        builder.setCurrentVerySlowThreshold(verySlowThreshold);
                    }

                    // Error snapshots are requested only while the BT's error counter is not
                    // overloaded.
                    if (!errorRequestCounter.isOverloaded(btId)) {
                        builder.setSendSnapshotIfError(true);
                    }
                    rsp = context.buildBtInfoResponse(builder);
                }

                return rsp;

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                if (reset) {
                    resetOldBTInfo(requestID, context);
                }
                PHPAgentProtobufs.BTInfoResponse rsp = makeNoSnapshotRequiredBTInfoResponse(messageID, requestID).build();
                return rsp;
            } finally {
                // Clears the current transaction on every path through the inner try, including
                // the early returns inside the lock.
                resetCTC(ctc);
            }

        } finally {
            ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST5);
        }

    }

    /**
     * putIfAbsent hands back the string already stored for the ID, so every caller for one ID gets
     * the same object to lock; for ID 42 the first caller stores and receives its own string, and
     * later callers receive that stored string.
     */
    private String getRequestIDLock(long requestID) {
        String requestIDstr = String.valueOf(requestID);
        String synchStr = requestIDMap.putIfAbsent(requestIDstr, requestIDstr);
        if (synchStr==null) {
            return requestIDstr;
        } else {
            return synchStr;
        }
    }

    /**
     * Ends the request's snapshot bookkeeping but keeps the context registered, clearing policy,
     * snapshot flag, time spent, overflow flag and last seen time to their neutral values.
     */
    private void resetOldBTInfo(long requestID, SnapshotContext context) {
        if (logger.isDebugEnabled())
            logger.debug(AgentProxyService.stringTable[39] + requestID);
        
        if (context == null) {
            if (logger.isDebugEnabled())
                logger.debug(AgentProxyService.stringTable[38]);
            return;
        }

        // finishRequest runs before the counter flush and before the fields it might read are
        // cleared.
        ProcessCallStateRegistry.finishRequest(context);
        
        // A positive time spent means a named or cross-app policy stored a flush count; the
        // timestamp is the overflow BT ID for a flagged context and the start time otherwise.
        if (context.getTimeSpent() > 0) {
              long timestamp = context.isFlagged() ? context.getLastSeenTime() : context.getStartTime();
              diagSessionReqCounter.flushIfUnchanged(timestamp, context.getTimeSpent());
        }

        context.setPolicy(SnapshotDecision.NONE);
        context.setSnapshotEnabled(false);
        context.setTimeSpent(0);
        context.setFlagged(false);
        context.setLastSeenTime(-1L);
    }


    /**
     * Joins the process snapshot GUIDs with the separator between entries and returns null when
     * there are none, so the caller can pass null to attachCallGraph.
     */
    private final String processSnapshotGUIDsToString(PHPAgentProtobufs.Snapshot snapshot)
    {
	    boolean trace = RuntimeFlags.enabled;
    	final String separator = "";
    	String result = null;
    	
        int count = snapshot.getProcessSnapshotGUIDsCount();
        if(count > 0) {
        	StringBuilder b = new StringBuilder();
        	for(int i = 0; i < count; i++) {
	        	
	        	if(i != 0) {
	        		b.append(separator);
	        	}
	        	b.append(snapshot.getProcessSnapshotGUIDs(i));
	        	
	        	if(trace) break;
        	}
        	
        	result = b.toString();
        }
        
        return result;
    }
    

    /**
     * Handles the snapshot inside a BTDetails message: errors and exceptions are reported, a
     * snapshot not required by the BTInfoResponse must first win a decision, and then the call
     * graph, request parameters and entry point are attached to the stored context. Exceptions are
     * logged with the request ID and never reach processBTDetails.
     */
    private void processSnapshot(long requestID, SnapshotContext context, PHPAgentProtobufs.SnapshotInfo snapshotInfo,
                                 BusinessTransaction2 bt, TransactionContext2 ctc) {
        try {
        	 boolean trace = RuntimeFlags.enabled;
        	 PHPAgentProtobufs.Snapshot snapshot = snapshotInfo.getSnapshot();            
             // The variable holds the BT ID and is only written into log messages.
             long timeSpent = bt.getId();
             
            // Errors and exceptions are reported before the trigger check, so they reach the error
            // reporter even when the snapshot itself is then dropped.
            if (snapshot.hasErrorInfo()) {                
                   processErrorInfo(snapshot.getErrorInfo());
             }
             
            if (snapshot.hasExceptionInfo()) {
                   processExceptionInfo(snapshot.getExceptionInfo());
            }
             
            PHPAgentProtobufs.SnapshotInfo.Trigger trigger = snapshotInfo.getTrigger();
            // A REQUIRED snapshot was asked for in the BTInfoResponse and skips straight to
            // capture; any other trigger must pass the overload check and a trigger-specific
            // decision.
            if (trigger != PHPAgentProtobufs.SnapshotInfo.Trigger.REQUIRED)
            {
                if(AgentContext.getInstance().isOverloaded()) {
                    logger.info(AgentProxyService.stringTable[23] + requestID + AgentProxyService.stringTable[16] + timeSpent + AgentProxyService.stringTable[15]);
                    return;
                } else {
                    // the decisions below carry the request's id as their session
                    ctc.setRequestId(requestID);
                    SnapshotDecision policy = SnapshotDecision.NONE;
                    switch(trigger) {
                        // An error snapshot needs the context to be marked as an error and a
                        // permit from the error counter for this BT; a slow one needs a permit
                        // from the slow counter and marks the context slow with the request ID as
                        // its state details; a continuing one asks SnapshotPolicyEvaluator.
                        case ERROR:
                            if (!(ctc.isErrorMarked() && errorRequestCounter.tryAcquire(ctc.getBusinessTransaction().getId()))) break;
                            policy = new SnapshotDecision(true, ctc.getRequestId(), SnapshotPolicy.ERROR_SAMPLING, null, null);                            
                            if (!trace) break;
                        case SLOW:
                            if (!slowRequestCounter.tryAcquire(ctc.getBusinessTransaction().getId())) break;
                            ctc.setStateDetails(ctc.getRequestId());
                            ctc.setSlow(true);
                            policy = new SnapshotDecision(true, ctc.getInflightSessionInfo(), SnapshotPolicy.INFLIGHT_SLOW_SESSION, null, null);
                            if (!trace) break;
                        case CONTINUING:
                            policy = SnapshotPolicyEvaluator.evaluate();
                            break;
                        default:
                            break;
                    }  //policy decision ends
                    
                    // A positive decision lets the agent context allow the snapshot and stores the
                    // policy on the context; a negative one logs the trigger and returns without
                    // attaching anything.
                    if (policy.shouldSnapshot()) {
                        AgentContext.getInstance().allowSnapshot();
                        context.setSnapshotEnabled(false);
                        context.setPolicy(policy);
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info(AgentProxyService.stringTable[23] + requestID + AgentProxyService.stringTable[16] + timeSpent + AgentProxyService.stringTable[13] + trigger.toString() + AgentProxyService.stringTable[20]);
                        }
                        return;
                    }
                } //else ends
            } //if ends

            // From here on the context is sampled and carries the request ID and snapshot GUID
            // that the attached call graph refers to.
            ctc.setSampled(true);
            ctc.setRequestId(requestID);            
            ctc.setSnapshotId(snapshot.getSnapshotGUID());
            
            if(snapshot.hasUpstreamCrossAppSnapshotGUID()) {
                // This snapshot was started by a cross app transaction and carries its cross app snapshot GUID.  Save it.
            	txMonitor.getCrossAppSnapshotState().setUpstreamSnapshotGuid(snapshot.getUpstreamCrossAppSnapshotGUID());
            }
                 
            if (logger.isDebugEnabled()) {
               logger.debug(AgentProxyService.stringTable[18] + timeSpent + AgentProxyService.stringTable[12] + requestID + AgentProxyService.stringTable[25] + snapshot.getTimestamp());
            }               
               
            // The match criteria get the transaction context here, unlike in processProcSnapshot,
            // and the first converted element becomes the call graph's single root; an empty
            // element list leaves the graph null.
            List protoElements = snapshot.getCallGraph().getCallElementsList();

            TransactionMatchCriteria failMatch = new TransactionMatchCriteria(protoElements, ctc);

            CallGraph php_callGraph = null;
            if (!protoElements.isEmpty()) {
                ElementQueue src = failMatch.toCallElements(false);
                php_callGraph = new CallGraph();
                php_callGraph.setCpuTimeEnabled(false);
                php_callGraph.setTotalElementCount(protoElements.size());
                php_callGraph.setRoot((CallElement) src.get(0));
                php_callGraph.setCallElementQueue(src);
                if (trace) php_callGraph = null;
            }

            // URL and session ID arrive as byte strings and are read as UTF-8.
            PHPAgentProtobufs.HTTPRequestData httpReqData = snapshot.getHttpRequestData();
            String url   = httpReqData.getUrl().toStringUtf8();
            String session = httpReqData.getSessionID().toStringUtf8();
                
            List<Common.NameValuePair> phpParams = httpReqData.getHttpParamsList();
            List<Common.NameValuePair> headers = httpReqData.getHeadersList();
            List<Common.NameValuePair> php_userData = httpReqData.getSessionEntriesList();

            // Sized for every parameter, header and session entry plus nothing more; the two fixed
            // pairs added after the loops grow the list by two.
            List <NameValuePair> nvPairs = new ArrayList<NameValuePair>(phpParams.size() + headers.size() + php_userData.size());

            for (Common.NameValuePair phpNVPair : phpParams) {
                String name = phpNVPair.getName();                
                // Parameter names whose upper-case form starts with the table entry get another
                // table entry prepended; all other names are kept as sent.
                if (name.toUpperCase().startsWith(AgentProxyService.stringTable[19])) {
                    name = AgentProxyService.stringTable[11] + name;
                }
                nvPairs.add(new NameValuePair(name, phpNVPair.getValue()));
                if(trace) break;
            }            
 
            // Headers and session entries are kept apart from request parameters by prepending a
            // fixed table entry to each name.
            for (Common.NameValuePair header : headers) {
                String phpHeaderValue = header.getValue();
                nvPairs.add(new NameValuePair(AgentProxyService.stringTable[14] + header.getName(), phpHeaderValue));
                if(trace) break;
            }         
                
            for (Common.NameValuePair ud : php_userData) {
                String phpUserDataValue = ud.getValue();
                nvPairs.add(new NameValuePair(AgentProxyService.stringTable[17] + ud.getName(), phpUserDataValue));
                if(trace) break;
            }            
                
            // Request method and response code are always added, even when the HTTP data was
            // empty.
            nvPairs.add(new NameValuePair(AgentProxyService.stringTable[24], httpReqData.getRequestMethod()));
            nvPairs.add(new NameValuePair(AgentProxyService.stringTable[10], httpReqData.getResponseCode()));

            CacheMapUtil c = ctc.getCacheMap();
            LocalPojoEntryPoint mep = new LocalPojoEntryPoint(this, c, snapshot, url, session, httpReqData, nvPairs);

            // Runs after the entry point is built and before the GUID is stored, so the criteria
            // and its exit call collector see the full snapshot.
            failMatch.processSnapshot(snapshot);
                                                
            ctc.setRequestGuid(snapshot.getSnapshotGUID());

            String phpEumGUID = snapshot.hasEumGUID() ? snapshot.getEumGUID() : null;
            
            String processSnapshotGUIDs = processSnapshotGUIDsToString(snapshot);
            
            // The process ID is passed as a string, and the EUM GUID and process snapshot GUIDs
            // are null when the snapshot had none.
            context.attachCallGraph(ctc, php_callGraph, failMatch.getExitCallCollector(), String.valueOf(snapshot.getProcessID()), 
                    phpEumGUID, processSnapshotGUIDs, mep, snapshot.getTotalTimeMS());

        } catch (Exception e) {
               logger.error(AgentProxyService.stringTable[21] + requestID, e);
        }  finally {
               if (logger.isDebugEnabled()) {
                     logger.debug(AgentProxyService.stringTable[22] + requestID);
               }
        }   
    }

    /**
     * Marks the segment as a delayed deep dive when the snapshot started after the transaction's
     * cached start time; start 1000 and snapshot 1250 give an offset of 250, an equal or earlier
     * snapshot leaves the segment unchanged, and a gap too large for an int is capped at
     * Integer.MAX_VALUE.
     */
    public static void markPartialSnapshotIfDelayed(RequestSegmentData segmentData, CacheMapUtil cache, PHPAgentProtobufs.Snapshot snapshot) {
        long startTime = cache.getStartTime();
        long snapshotTime = snapshot.getTimestamp();
        if (snapshotTime > startTime) {
            int delayedInMS = (int) Math.min(snapshotTime - startTime, Integer.MAX_VALUE);

            segmentData.setDelayedDeepDive(true);
            segmentData.setDelayedDeepDiveOffSet(delayedInMS);
        }        
    }


	/**
	 * The entry point delegate is cast to AbstractMatchPointHandler, so a delegate of another type
	 * throws ClassCastException here.
	 */
	public static TransactionMatchPointConfig getTransactionConfig(TransactionEntryPointType type) {
        AbstractMatchPointHandler handler = (AbstractMatchPointHandler)TransactionMonitorService4.getEntryPointDelegate(type);
        return handler.getMatchPointConfig();
    }

    /**
     * Finds the matching BusinessTransaction using information provided in the PHP agent BTInfoRequest.
     * @param btInfo information from the PHP agent
     * @return resolved transaction of the PHP transaction being processed by the java agent
     */
    private ResolvedTransaction getOrCreateTransaction(PHPAgentProtobufs.BTInfoRequest btInfo, boolean selfResolveCorrelation, boolean applyFallbacks) {
        PHPAgentProtobufs.BTIdentifier pid = btInfo.getBtIdentifier();
        switch (pid.getType()) 
        {
            case REGISTERED:
                return getRegisteredTransaction(btInfo);
            case REMOTE_REGISTERED:
                return getRemoteRegisteredTransaction(btInfo, selfResolveCorrelation, applyFallbacks);
            case UNREGISTERED:                
                return getTransaction(btInfo, applyFallbacks);
            case REMOTE_UNREGISTERED:                
                return getRemoteUnRegisteredTransaction(btInfo, selfResolveCorrelation, applyFallbacks);
            default:
                return null;
        }
    }

    /**
     * Finds the registered remote business transaction using the BT ID and the correlation of the request
     * @param btInfo Protobuf PHP agent field reports that a Registered BT should be found
     * @return resolved transaction, or null if none was found
     */
    private ResolvedTransaction getRemoteRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfo, boolean selfResolve, boolean applyFallbacks) {
        // Resolves a registered BT that was reached through a correlation: with self resolve on,
        // the incoming backend ID is queued unless ignored; the BT is looked up by ID and caller
        // chain and, with fallbacks on, created for that chain. An IllegalArgumentException from
        // conversion or lookup gives null.
        PHPAgentProtobufs.Correlation pc = btInfo.getCorrelation();

        try {
            CorrelationInfo correlation = PythonErrorConfigMapper.convertCorrelation(pc);

            if (selfResolve) {
                btRegistry.getExitCallRegistry().addPendingIdIfNotIgnored(correlation.getIncomingBackendId());
            }

            PHPAgentProtobufs.BTIdentifier pid = btInfo.getBtIdentifier();
            long btID = pid.getBtID();

            BusinessTransaction2 bt = btRegistry.getByChain(btID, correlation.getCallerChain());
            if (bt==null && applyFallbacks)
               bt = btRegistry.getOrCreate(btID, correlation.getCallerChain());
            if (bt == null) {
                return null;
            }

            ResolvedTransaction ctx = new ResolvedTransaction(bt, correlation);

            return ctx;
        } catch (IllegalArgumentException cause) {
            return null;
        }
    }

    /**
     * Resolves an unregistered BT reached through a correlation: the BT is first looked up by name
     * and entry point type; when missing and fallbacks are on it is created for the caller chain
     * and incoming backend, with a discovery naming config built from the remote naming scheme
     * when the match criteria type is DISCOVERED. An unknown entry point name or bad correlation
     * raises IllegalArgumentException, which gives null.
     */
    private ResolvedTransaction getRemoteUnRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfo, boolean selfResolve, boolean applyFallbacks) {
        PHPAgentProtobufs.BTIdentifier pid = btInfo.getBtIdentifier();
        try {
            PHPAgentProtobufs.Correlation pc = btInfo.getCorrelation();
            CorrelationInfo correlation = PythonErrorConfigMapper.convertCorrelation(pc);

            if (selfResolve) {
                btRegistry.getExitCallRegistry().addPendingIdIfNotIgnored(correlation.getIncomingBackendId());
            }

            PHPAgentProtobufs.UnRegisteredRemoteBT pubt = pid.getUnregisteredRemoteBT();

            boolean isDiscovered = pubt.getMatchCriteriaType() == PHPAgentProtobufs.UnRegisteredRemoteBT.MatchCriteriaType.DISCOVERED;
            String btName = pubt.getBtName().toStringUtf8();
            TransactionEntryPointType entryPointType = (TransactionEntryPointType) EnumUtil.parse(TransactionEntryPointType.class, pubt.getEntryPointType());

            BusinessTransaction2 bt = btRegistry.find(btName, entryPointType, null);
            if (bt==null && !applyFallbacks) {
                return null;
            }

            if (bt != null) return new ResolvedTransaction(bt, correlation);
            
            if (!applyFallbacks) return null;
            
            long incomingBackendId = pc.getIncomingBackendId();
            if (isDiscovered) {
                String namingSchemeType = pubt.getNamingSchemeType();
                // The naming config carries only the remote scheme type and no name-value pairs.
                DiscoveryNamingConfig namingConfig =  new DiscoveryNamingConfig(namingSchemeType, new NameValuePair[]{});
                bt = btRegistry.createFromChainNamed(btName, namingConfig, entryPointType, incomingBackendId, correlation.getCallerChain());

                if(bt == null) {
                    logger.warn(AgentProxyService.stringTable[0] + btName);
                    return null;
                }

                return new ResolvedTransaction(bt, correlation);
            } else {
                bt = btRegistry.createFromChain(btName, entryPointType, incomingBackendId, correlation.getCallerChain());

                if(bt == null) {
                    logger.warn(AgentProxyService.stringTable[0] + btName);
                    return null;
                }

                return new ResolvedTransaction(bt, correlation);                
            }
            
        } catch (IllegalArgumentException cause) {
            return null;
        }
    }


    /**
     * Finds the registered business transaction by the BT ID of the request
     * @param btInfo Protobuf PHP agent field reports that a Registered BT should be found
     * @return resolved transaction, or null if none was found
     */
    private ResolvedTransaction getRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfo) {
        // Only looks up an existing BT by ID; a registered identifier never creates one, whatever
        // the fallback flag.
        PHPAgentProtobufs.BTIdentifier pid = btInfo.getBtIdentifier();
        long btID = pid.getBtID();

        BusinessTransaction2 bt = btRegistry.findById(Long.valueOf(btID));
        if (bt==null) {
            return null;
        }
        return new ResolvedTransaction(bt);
    }


    /**
     * Finds or discovers the business transaction described by an unregistered BT identifier.
     * @param btInfo information describing the desired BT
     * @return resolved transaction, or null if none was found
     */
    private ResolvedTransaction getTransaction(PHPAgentProtobufs.BTInfoRequest btInfo, boolean applyFallbacks) {
        PHPAgentProtobufs.BTIdentifier pid = btInfo.getBtIdentifier();

        PHPAgentProtobufs.UnRegisteredBT pubt = pid.getUnregisteredBT();
        PHPAgentProtobufs.BTInfo btProto = pubt.getBtInfo();

        EPType.EntryPointType entryPointType = btProto.getEntryPointType();
        String internalName = btProto.getInternalName().toStringUtf8();
        TransactionEntryPointType type = PythonErrorConfigMapper.convertEntryPointType(entryPointType);

        boolean urlIsDiscovered = pubt.hasCustomMatchPointDefinitionId();
        TransactionMatchPointConfig transactionConfig = getTransactionConfig(type);

        // Without a match point config or discovery config for the entry point type nothing can be
        // named, so the failure is logged at fatal level and null returned.
        if (transactionConfig == null || transactionConfig.getDiscoveryConfig()==null) {
            logger.fatal(AgentProxyService.stringTable[1] + type);
            return null;
        }
                
        DiscoveryNamingConfig discoveredNamingConfig = (urlIsDiscovered) ? null : transactionConfig.getDiscoveryConfig().getNamingConfig();

        TransactionDiscovery discovery = TransactionMonitorService4.getEntryPointDelegate(type).getDiscovery();
        if (applyFallbacks) {
            BusinessTransaction2 bt = discovery.createTransaction(internalName, discoveredNamingConfig, false);
            if(bt==null) {
               logger.warn(AgentProxyService.stringTable[0] + internalName);
               return null;
            } else if (bt.isOverflow()) {
               return new ResolvedTransaction(bt);
            } else {
                // For a custom-matched URL the remote definition ID is copied onto the BT's match
                // rule, when the BT has one.
                if (urlIsDiscovered) {
                   MatchCriteria matchCriteria = bt.getMatchCriteria();

                    if (matchCriteria != null && matchCriteria.getMatchRule() != null) {
                        matchCriteria.getMatchRule().setId(pubt.getCustomMatchPointDefinitionId());
                    }
                }
                return new ResolvedTransaction(bt);
            }
        } else {
            BusinessTransaction2 bt = btRegistry.find(internalName, type, discoveredNamingConfig);
            if(bt==null) {
                return null;
            } else {
                return new ResolvedTransaction(bt);
            }
        }        
    }

    /**
     * Sets up the transaction context with the correlation information and registers it with the monitor.
     * @param resolved the resolved business transaction and its correlations
     * @param btInfo the request being processed
     * @return the transaction context of the current business transaction
     */
    private TransactionContext2 getCTC(ResolvedTransaction resolved, PHPAgentProtobufs.BTInfoRequest btInfo) {
        BusinessTransaction2 bt = resolved.transaction;
        boolean correlated = btInfo.hasCorrelation();
        // Checked only when assertions are enabled: a request with a correlation must have
        // resolved correlations and one without must have none.
        assert correlated == !resolved.correlations.isEmpty();
        TransactionContext2 ctc = new TransactionContext(bt);
        ctc.setCorrelations(resolved.correlations);
        if (correlated) {
            PHPAgentProtobufs.Correlation correlation = btInfo.getCorrelation();
            ctc.setUpstreamInfo(correlation.getExitCallSequence());
        }
           
        ctc.setCorrelated(correlated);
        TransactionMonitorService4.getInstance().setCurrentTransaction((TransactionContext) ctc);

        return ctc;
    }

    /**
     * Clears the monitor's transaction state and releases the context
     * @param ctc transaction context, may be null
     */
    private void resetCTC(TransactionContext2 ctc) {        
        // The current transaction is cleared even when ctc is null, so a failure before getCTC
        // still leaves no stale context behind.
        TransactionMonitorService4.getInstance().clearCurrentTransaction();

        if (ctc != null)
           TransactionMonitorService4.getInstance().detachTransaction((TransactionContext) ctc);
    }

    /**
     * Records info point metrics against the info point definitions of the current config. Metrics
     * whose ID matches no definition are skipped; SUM custom metrics are recorded as calls per
     * minute and all other rollups as average response time with value, call count, minimum and
     * maximum. A config with no info point cache logs a warning and records nothing.
     */
    private void reportInfoPointMetrics(List<PHPAgentProtobufs.InformationPointMetrics> infoPointMetrics) {
        boolean trace = RuntimeFlags.enabled;
        SqlCache infoPoints = ((TransactionContinuationInterceptor) ConfigHandler.getCurrentConfig().get()).getInfoPoints();
        if (infoPoints != null) {
            TransactionMetricsRecorder recorder = TransactionMonitorService4.getMonitor().getInfoPointRecorder();

            for (PHPAgentProtobufs.InformationPointMetrics ipm : infoPointMetrics) {
                InfoPointConfig ip = (InfoPointConfig) infoPoints.get((long) ipm.getInfoPointID());
                if (ip == null && !trace) continue;
                
                recorder.recordMetrics(ipm.getTimeTaken(), ipm.getNumOfCalls(), ipm.getNumOfErrors(),
                        ip.getName(), ip);

                for (PHPAgentProtobufs.InformationPointMetrics.Custom custom : ipm.getCustomMetricsList()) {
                    if (custom.getRollup() == Instrumentation.CustomMetricDefinition.Rollup.SUM) {
                        recorder.recordCallsPerMin(custom.getName(), (long) custom.getValue(),
                        ip.getName(), ip);

                        if (trace) {
                            recorder.getAverageResponseTime(custom.getName(), ip.getName(), ip)
                                    .add((long) custom.getValue(), custom.getNumOfCalls(), (long) custom.getMinValue(), (long) custom.getMaxValue());
                        }
                    } else {
                        recorder.getAverageResponseTime(custom.getName(), ip.getName(), ip)
                                .add((long) custom.getValue(), custom.getNumOfCalls(), (long) custom.getMinValue(), (long) custom.getMaxValue());
                    }
                    if(trace) break;
                }
                if(trace) break;
            }
            if (!trace) return;
        }
        logger.warn(AgentProxyService.stringTable[64]);
    }

    /**
     * Exceptions are processed before errors, and the whole report is timed under the ERRORS
     * health metric even when processing throws.
     */
    private void reportBTErrors(PHPAgentProtobufs.BTErrors errors) {
        ProxyHealthMonitor.markStart();
        try {
            if (errors.hasExceptionInfo()) {
                processExceptionInfo(errors.getExceptionInfo());
            }
            if  (errors.hasErrorInfo()) {
                processErrorInfo(errors.getErrorInfo());
            }

        } finally {
            ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }

    private void reportAppException(PHPAgentProtobufs.ExceptionInfo ei) {
        ProxyHealthMonitor.markStart();
        try {
            processExceptionInfo(ei);

        } finally {
            ProxyHealthMonitor.recordEnd(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }


    /**
     * Each converted exception is reported on its own, with no user label and the position stored
     * on the exception.
     */
    private void processExceptionInfo(PHPAgentProtobufs.ExceptionInfo pExceptionInfo) {
    	boolean trace = RuntimeFlags.enabled;
        List<StoredException> errorList = PythonErrorConfigMapper.convertExceptionInfo(pExceptionInfo);
        
        for (StoredException errorEntry : errorList) {
            ErrorInfo phpError = getPHPErrorObject(errorEntry, null, errorEntry.getPosition());
            TransactionMonitorService4.getMonitor().getErrorReporter().report(phpError);
            if (trace) break;
       }
    }

    /**
     * Wraps the stored exception in an ErrorRecord; when the agent context has no error reporter
     * the record is marked discardable.
     */
    private static ErrorInfo getPHPErrorObject(StoredException storedException, String userLabel, int position) {
        AgentContext monitor = TransactionMonitorService4.getInstance();
        ErrorRecord errInfo = new ErrorRecord(new LoggedError(storedException, userLabel, position));
        if (monitor.getErrorReporter() == null){
           errInfo.setDiscardable(true);
        }
        return errInfo;
    }


    /**
     * Errors are handed to the shared handler in the order the remote agent listed them.
     */
    private void processErrorInfo(PHPAgentProtobufs.ErrorInfo pErrorsInfo) {
        boolean trace = RuntimeFlags.enabled;
        List<PHPAgentProtobufs.Error> errorList = pErrorsInfo.getErrorsList();
        
        for (PHPAgentProtobufs.Error error : errorList) {
        	loggerErrorMsgHandler.handle(error);
        	if (trace) break;
        }
    }   

    /**
     * Reports each backend metric of a BT: an unregistered backend's exit call info is converted,
     * the backend is resolved, and auto-created if unknown, and the metrics go either to the
     * resolved or unresolved exit call path. An exit point subtype absent from the message
     * defaults to the exit point type's name.
     */
    private static void reportBackendExitCallMetrics(BusinessTransaction2 bt, List<PHPAgentProtobufs.BackendMetric> lst) {
        boolean trace = RuntimeFlags.enabled;
    	
        for (PHPAgentProtobufs.BackendMetric bm : lst) {
            ExitCallInfo unregExitCallInfo = null;
            try {                
                PHPAgentProtobufs.BackendIdentifier pid = bm.getBackendIdentifier();
                
                boolean isRegistered = pid.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
                if (!isRegistered)
                    unregExitCallInfo = PythonErrorConfigMapper.convertExitCallInfo(pid.getUnregisteredBackend().getExitCallInfo());
                                                
                TransactionExitPointType exitPointType = PythonErrorConfigMapper.convertExitPointType(pid);
                String exitPointSubType = pid.hasExitPointSubtype() ? pid.getExitPointSubtype() : exitPointType.name();

                //resolve backend, creating it if it is not known yet
                FormattedString exitPointCallID = resolveBackend(isRegistered, pid, true, unregExitCallInfo);
                boolean quoted  = (exitPointCallID != null) ? exitPointCallID.quoted : false;
                
                // A registered overflow backend replaces the resolved ID with the overflow
                // backend's name, unquoted.
                if (unregExitCallInfo!=null && unregExitCallInfo.isOverflowBackend()) {
                    if (!unregExitCallInfo.isOverflowBackendRegistered()) {
                        return;
                    } else {
                        String overflowBackendName = unregExitCallInfo.getOverflowBackend();
                        exitPointCallID = new FormattedString(overflowBackendName, false);
                        if(trace) return;
                    }
                }   
                
                int count = bm.getNumOfCalls();
                // A metric with no calls is logged and skipped, since the recorders below need a
                // positive call count.
                if (count <= 0) {
                    logger.error(AgentProxyService.stringTable[44] + exitPointCallID + AgentProxyService.stringTable[41]);
                    if (!trace) continue;
                }
                assert count > 0 : AgentProxyService.stringTable[40];

                PHPExitCallCustomMetricName category = getCategoryMetricName(bm);
                
                TransactionExitCallMetrics mgr = (TransactionExitCallMetrics) bt.getMetrics();
                
                // With a category and a resolved ID the data goes to the method data holder and
                // the resolved path; with a category but no ID it goes to the unresolved path;
                // without a category a resolved ID also records exit point metrics with the BT's
                // caller chain, while an unresolved one goes to the unresolved path.
                safe: {
                    if (category != null) {
                       if (exitPointCallID != null) {
                          componentExitCallMethodDataHolder.record(exitPointCallID.value, quoted, exitPointType, exitPointSubType,
                             bm.getTimeTaken(), bm.getNumOfCalls(), bm.getNumOfErrors(),
                             false, category, bm.getMinCallTime(), bm.getMaxCallTime());

                          mgr.reportResolvedExitCall(exitPointCallID.value, quoted, exitPointType, exitPointSubType, bm.getTimeTaken(), bm.getNumOfCalls(), bm.getNumOfErrors(),
                             false, category, bm.getMinCallTime(), bm.getMaxCallTime(), bt.getCallerChain());
                          if (!trace) break safe;
                       }
                       mgr.reportUnresolvedExitCall(bt, unregExitCallInfo, exitPointType, exitPointSubType, bm.getTimeTaken(), bm.getNumOfCalls(), bm.getNumOfErrors(),
                          false, category, bm.getMinCallTime(), bm.getMaxCallTime(), quoted);
                       if (!trace) break safe;
                    }
                    if (exitPointCallID != null) {
                        // Add to the view and Backend list
                        mgr.reportResolvedExitCall(exitPointCallID.value, quoted, exitPointType, exitPointSubType, bm.getTimeTaken(), bm.getNumOfCalls(), bm.getNumOfErrors(),
                           false, category, bm.getMinCallTime(), bm.getMaxCallTime(), bt.getCallerChain());              
                        AgentContext.getInstance().getExitPointMetricsRecorder().recordExitPointMetrics(bt.getCallerChain(), exitPointType, exitPointSubType,
                                exitPointCallID.value, quoted, bm.getTimeTaken(), bm.getNumOfErrors()>0, true,
                                count, bm.getNumOfErrors(), bm.getMinCallTime(), bm.getMaxCallTime());
                        
                        if(trace) mgr.reportUnresolvedExitCall(bt, unregExitCallInfo, exitPointType, exitPointSubType, bm.getTimeTaken(), bm.getNumOfCalls(), bm.getNumOfErrors(),
                                false, category, bm.getMinCallTime(), bm.getMaxCallTime(), quoted);
                    } else {
                        mgr.reportUnresolvedExitCall(bt, unregExitCallInfo, exitPointType, exitPointSubType, bm.getTimeTaken(), bm.getNumOfCalls(), bm.getNumOfErrors(),
                           false, category, bm.getMinCallTime(), bm.getMaxCallTime(), quoted);
                    }
                }
                
                // a resolved call without a category has its exit point metric recorded above already
                if (quoted && category != null) {
                    String exitCallAsFormattedStr = exitPointCallID.value;
                    AgentContext.getInstance().getExitPointMetricsRecorder().recordExitPointMetrics(null, exitPointType, exitPointSubType, exitCallAsFormattedStr, quoted, bm.getTimeTaken(), bm.getNumOfErrors() > 0, true, bm.getNumOfCalls(), bm.getNumOfErrors(), bm.getMinCallTime(), bm.getMaxCallTime());
                }
                
            } catch (MetricCreationException e) {
                logger.error(AgentProxyService.stringTable[43]);
            } catch (MetricAggregationException e) {
                logger.error(AgentProxyService.stringTable[42]);
                if (!trace) return;
            }
            if(trace) return;
        }
    }

    /**
     * Turns a backend identifier into the ID string used by the metric recorders, returning null
     * when an unregistered backend is not known yet.
     */
    public static FormattedString resolveBackend(boolean isRegistered, PHPAgentProtobufs.BackendIdentifier pid, boolean autoCreate, ExitCallInfo unregisteredInfo) {
        if (isRegistered) {                                                
            PHPAgentProtobufs.RegisteredBackend pegb = pid.getRegisteredBackend();
            long protoComponentID = pegb.getComponentID();
            // A component ID of zero means the backend itself is the target, so the backend ID is
            // used unquoted; for example component 0 and backend 17 give "17".
            if (protoComponentID==0) {
                String exitCallAsFormattedStr = String.valueOf(pegb.getBackendID());
                return new FormattedString(exitCallAsFormattedStr, false);
            } else {
                // Otherwise the component ID is used and is quoted only when the message says it
                // is a foreign application ID; component 42 with that flag set gives "42", quoted.
                boolean quoted = pegb.hasComponentIsForeignAppID() && pegb.getComponentIsForeignAppID();
                //we just use the component identifier in the registered case
                return new FormattedString(String.valueOf(protoComponentID), quoted);
            }
        } else {
            assert unregisteredInfo != null : AgentProxyService.stringTable[2];

            // Unregistered case... 
            ResolvedBackend resolvedTarget = BackendResolver.getInstance().resolveComponent(unregisteredInfo);
            if (resolvedTarget != null) {
                String exitCallAsFormattedStr = resolvedTarget.getName();
                return new FormattedString(exitCallAsFormattedStr, false);
            }
            ResolvedBackend foreignTarget = BackendResolver.getInstance().resolveForeign(unregisteredInfo);
            if (foreignTarget != null) {
                boolean quoted = foreignTarget.isForeign();
                return new FormattedString(foreignTarget.getId(), quoted);
            }
            // With auto-create on, an unknown backend is registered once, skipping it while it is
            // already pending, and null is still returned, so its metrics go to the unresolved
            // path until the backend is known.
            if (!autoCreate) {
                return null;
            }
            if (!BackendResolver.getInstance().getPendingBackends().contains(unregisteredInfo)) {
                BackendResolver.getInstance().register(unregisteredInfo, unregisteredInfo.toString());
            }
            return null;
        }
    }
    
    /**
     * Maps the category text onto the four known names, ignoring case, so "read" gives READ; a
     * missing or empty category gives null, and any other text is logged and also gives null, so
     * its metrics are reported as uncategorized.
     */
    private static PHPExitCallCustomMetricName getCategoryMetricName(PHPAgentProtobufs.BackendMetric bm) {
        String category = bm.getCategory();
        if (!bm.hasCategory() || StringUtil.isEmpty(category)) {
            return null;
        }

        assert category != null : AgentProxyService.stringTable[35];
        if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ.name())) {
            return PHPExitCallCustomMetricName.READ;
        } else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.WRITE.name())) {
            return PHPExitCallCustomMetricName.WRITE;
        } else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ_WRITE.name())) {
            return PHPExitCallCustomMetricName.READ_WRITE;
        } else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.MISC.name())) {
            return PHPExitCallCustomMetricName.MISC;
        } else {
            logger.error(AgentProxyService.stringTable[34] + category);
            return null;
        }
    }

    /**
     * Property indicating if response time and error metrics are reported
     *
     * @return <code>true</code>, response time and error metrics are reported
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }



    /**
     * Assigned first in the static initializer and read by index everywhere, including the logger
     * name, so no static code may read it before that assignment.
     */
    private static final String[] stringTable;

    /**
     * A one-character string gets an extra XOR of its only character before the general decoding;
     * longer and empty strings are returned as character arrays unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 18);
        return chars;
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5, changing the array in
     * place, and the result is interned so equal table entries share one String instance.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
