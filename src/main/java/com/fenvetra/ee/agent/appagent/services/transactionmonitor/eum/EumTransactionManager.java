/*
 * Collects metadata for one user request (a generated id, an optional account name,
 * business-transaction id, estimated response time, duration, error and snapshot markers) in an
 * ordered map and passes each entry to a reporter as it is added. A request begins through
 * beginFilterRequest, or in startBt when no request is active and an HTTP request/response pair is
 * available. Until then the state stays NO_REQUEST and addMetadataWithMessage discards everything.
 * recordRequest captures the request once, replays the metadata gathered so far and reports the
 * entry point. reset, called from endFilterRequest or from endBt in a single-BT request, returns
 * the per-request fields to their starting values so the instance can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.AgentInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestContextAttacher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.UriSegmentNaming;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.NumberUtil;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks EUM metadata for the current user request and its business transactions.
 */
public class EumTransactionManager implements EUMContext
{
    private static final Logger logger;
    private static final String emptyValueA = "";
    private static final String emptyValueB = "";

    /**
     * Compiled once at class initialisation and shared by every instance; each instance builds its
     * own Matcher from it, because a Matcher holds state.
     */
    static final Pattern pattern;

    /**
     * addMetadata accepts values while btCount is at most 5, so business transactions numbered 1
     * to 5 in a request contribute metadata and the sixth and later ones are only logged at debug
     * level.
     */
    private static final int maxCount = 5;
    final Matcher matcher;

    private final EumConfigService agent;
    private final AgentContext transactionMonitor;
    private final AgentInfoProvider agentInfo;
    private final EumReporter reporter;
    private final UriSegmentNaming namingConfig;

    /**
     * While this is NO_REQUEST, addMetadataWithMessage drops every value, so startRequest must set
     * it before adding anything.
     */
    EUMContext.State state = EUMContext.State.NO_REQUEST;
    /**
     * Incremented once per startBt and reset to zero by reset; it is also appended to the reporter
     * message in addMetadata.
     */
    int btCount = 0;

    /**
     * Identifier generated at the start of each request.
     */
    String guid;

    /**
     * Insertion order is kept, so sendMetadata and appendMetadata emit entries in the order they
     * were added; putting an existing key replaces its value but keeps its position.
     */
    Map<EUMMetadataKey, Object> metadata = new LinkedHashMap<EUMMetadataKey, Object>();

    final EumContextData contextData;
    private final RequestInfoReader requestAccessor;

    /**
     * Set by startEntryPoint, or null when there is no transaction context; cleared by
     * endEntryPoint and returned by getCurrentBt.
     */
    EntryPointTransaction entryPoint;
    TransactionEntryPointType entryPointType;

    /**
     * Ensures recordBtId records the BT id only once; endBt clears it, but reset does not.
     */
    boolean btStarted = false;

    private volatile boolean snapshotRecorded = false;
    private boolean entryPointErrorsReported = false;
    /**
     * Armed by setSnapshotPolicy for an inflight-slow-session policy without an error, and
     * consumed once by recordServerSnapshot.
     */
    private final ToggleFlag toggle = new DefaultToggleGate(false);

    /**
     * Whether the current BT was selected for EUM injection.
     */
    private boolean singleBtActive;

    /**
     * True if this request has been paused.
     */
    private boolean paused;

    /**
     * True if this request has been flushed already.
     */
    private boolean flushed;

    // Encoded strings used throughout this class
    private static final String[] messages = {
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor("")),
                charsXorToString(stringToCharsXor(""))
    };

    static {
        // The logger name and the pattern pass through the same character transform as the
        // messages array.
        logger = Logger.getLogger(charsXorToString(stringToCharsXor("")));

        pattern = Pattern.compile(charsXorToString(stringToCharsXor("")));
    }

    public EumTransactionManager(EumConfigService agent, AgentContext transactionMonitor, RequestInfoReader requestAccessor,
                AgentInfoProvider agentInfo, UriSegmentNaming namingConfig, EumContextData contextData,
                EumReporter reporter)
    {
        this.matcher = pattern.matcher("");
        this.agent = agent;
        this.transactionMonitor = transactionMonitor;
        this.requestAccessor = requestAccessor;
        this.agentInfo = agentInfo;
        this.namingConfig = namingConfig;
        this.contextData = contextData;
        this.reporter = reporter;
    }

    public EumTransactionManager(EumConfigService agent, AgentContext transactionMonitor, RequestInfoReader requestAccessor,
                RequestContextAttacher contextAttacher, AgentInfoProvider agentInfo, UriSegmentNaming namingConfig)
    {
        // Builds the context data and reporter from the same request reader and transaction
        // monitor that are passed in.
        this(agent, transactionMonitor, requestAccessor, agentInfo, namingConfig, new EumContextData(requestAccessor),
                    new EumReporter(agent, requestAccessor, contextAttacher, transactionMonitor));
    }

    public EumTransactionManager() {
        this(EumConfigService.getInstance(), TransactionMonitorService4.getInstance(), RequestInfoReader.getInstance(),
                    RequestContextAttacher.getInstance(), AgentInfoProvider.getInstance(), new UriSegmentNaming());
    }

    /**
     * The assertion requires that no filter request is already active. The state is set before the
     * GUID is added, because addMetadataWithMessage discards values while the state is NO_REQUEST.
     * The account name is added only when it is non-null.
     */
    void startRequest(EUMContext.State state)
    {
        assert !isFilterRequest();
        this.state = state;
        guid = IdGenerator.generateId();
        addMetadataWithMessage(EUMMetadataKey.GUID, guid, messages[5]);
        String accountName = getGlobalAccountName();
        if(accountName != null) {
            addMetadataWithMessage(EUMMetadataKey.GLOBAL_ACCOUNT_NAME, accountName, messages[6]);
        }
    }

    /**
     * Leaves btStarted, entryPoint and resultType unchanged.
     */
    private void reset()
    {
        state = EUMContext.State.NO_REQUEST;
        btCount = 0;
        singleBtActive = false;
        guid = null;
        contextData.reset();
        metadata.clear();
        reporter.reset();
        paused = false;
        flushed = false;
        entryPointType = null;
        snapshotRecorded = false;
        entryPointErrorsReported = false;
        toggle.set(false);
    }

    /**
     * Acts only after a request has started and before any request is captured, so it runs at most
     * once per request. An excluded source ends the request through reset. Capture happens before
     * sendMetadata, so entries added before capture, such as the GUID, are replayed with the real
     * request and response.
     */
    public void recordRequest(Object httpRequest, Object httpResponse)
    {
        // The request and response are either both captured or both absent.
        assert (contextData.request == null) == (contextData.response == null);

        if(state != EUMContext.State.NO_REQUEST && contextData.request == null) {
            if(namingConfig.isExcluded(this.requestAccessor.getSource(httpRequest))) {
                reset();
                return;
            }

            contextData.capture(httpRequest, httpResponse);
            reporter.applyMatch(httpRequest, httpResponse, matcher, contextData.headers);
            sendMetadata();
            reporter.reportEntryPoint(entryPointType, httpRequest, guid);
        }
    }

    public void beginFilterRequest(EUMConstants.ContextInitType type)
    {
        // With the agent inactive, the state stays NO_REQUEST and later metadata is discarded.
        if(!agent.isActive()) {
            return;
        }

        startRequest(EUMContext.State.IN_FILTER_REQUEST);
    }

    public void endFilterRequest() {
        if(!agent.isActive()) {
            return;
        }
        reset();
    }

    public void startEntryPoint(TransactionEntryPointType type)
    {
        TransactionContext2 transaction = transactionMonitor.getTransactionContext();
        entryPoint = transaction != null ? new EntryPointTransaction(transaction) : null;
        startBt(entryPoint, type);
    }

    void startBt(final BusinessTransaction2 bt, TransactionEntryPointType type)
    {
        // A missing or already ended BT leaves every field unchanged.
        if(bt == null || bt.isEnded()) {
            return;
        }

        long btId = bt.getId();
        if(logger.isDebugEnabled()) {
            logger.debug(messages[1] + btId + emptyValueB);
        }

        final TransactionRecord record = getTransactionContext();
        if(record != null) {
            final Object httpRequest = record.getPayload();
            final Object httpResponse = record.getCarrier();
            if(httpRequest != null && httpResponse != null) {
                // Inside a filter request the filter state is kept, and only the request capture
                // happens here.
                if(state == EUMContext.State.NO_REQUEST) {
                    startRequest(EUMContext.State.IN_SINGLE_BT_REQUEST);
                }
                recordRequest(httpRequest, httpResponse);
            }
        }

        bt.setEumManager(this);
        this.singleBtActive = isSampled(record, btId);
        entryPointType = type;
        // The count rises before recordBtId, so the first BT's metadata is stored with btCount 1.
        btCount++;
        recordBtId(bt);
        // If no transaction record provided a request, the request passed here may be null.
        reporter.reportEntryPoint(type, contextData.request, guid);
    }

    boolean isSampled(TransactionRecord record, long btId)
    {
        // All four conditions must hold; a BT whose id was removed by notifyBtEnded is no longer
        // sampled.
        return agent.shouldInject(record) && agent.isActive() && agent.isAutomatic()
                    && agent.getTrackedTransactions().containsId(btId);
    }

    public void endEntryPoint(final int processingTimeInMillis) {
        endBt(processingTimeInMillis, getCurrentBt());
        entryPoint = null;
    }

    void endBt(final int processingTimeInMillis, final BusinessTransaction2 bt)
    {
        if(bt == null || bt.isEnded()) {
            return;
        }

        if(logger.isDebugEnabled()) {
            logger.debug(messages[8] + bt.getId() + emptyValueB);
        }

        // Records the BT id if startBt did not already record it, so the duration is never stored
        // without an id.
        recordBtId(bt);
        addMetadata(EUMMetadataKey.BT_DURATION, processingTimeInMillis);
        // A single-BT request ends with its BT, after the duration has been reported. A filter
        // request stays open until endFilterRequest.
        if(state == EUMContext.State.IN_SINGLE_BT_REQUEST) {
            reset();
        }
        bt.setEumManager(null);
        entryPointType = null;
        // Cleared so that the next BT in the same filter request records its own id.
        btStarted = false;
    }

    public void finishCurrentBt()
    {
        final BusinessTransaction2 currentBt = getCurrentBt();
        recordBtDuration(currentBt);
    }

    /**
     * Records the id and current duration without ending the BT or changing its state.
     */
    void recordBtDuration(BusinessTransaction2 bt)
    {
        if(bt == null) {
            return;
        }
        recordBtId(bt);
        addMetadata(EUMMetadataKey.BT_DURATION, bt.getDuration());
    }

    /**
     * Unless it was already recorded before, record this BT as part of this request.
     */
    @SuppressWarnings("boxing")
    private void recordBtId(BusinessTransaction2 bt)
    {
        final long btId = getBtId(bt);
        // Id 0 means there is no BT (getBtId maps null to 0); btStarted means an id is already
        // recorded.
        if(btId == 0 || btStarted) {
            return;
        }

        btStarted = true;
        addMetadata(EUMMetadataKey.BT_ID, btId);
        Long estimatedResponseTime = bt.getEstimatedResponseTime();
        if(estimatedResponseTime != null) {
            addMetadata(EUMMetadataKey.BT_ESTIMATE_RESPONSE_TIME, estimatedResponseTime);
        }
    }

    public void reportEntryPointErrors() {
        if(entryPointErrorsReported) {
            return;
        }
        // The flag makes this a one-time marker per request; reset clears it.
        addMetadataWithMessage(EUMMetadataKey.HAS_ENTRY_POINT_ERRORS, emptyValueA, messages[0]);
        entryPointErrorsReported = true;
    }

    public void setSnapshotPolicy(String policy, boolean errorCondition) {
        // Ignored once a snapshot type is recorded for this request, and for the HOTSPOT policy.
        if(snapshotRecorded) {
            return;
        }
        if(EnumUtil.enumToString(SnapshotPolicy.HOTSPOT, SnapshotPolicy.HOTSPOT).equals(policy)) {
            return;
        }
        // Without an error, an inflight-slow-session policy only arms the toggle.
        // recordServerSnapshot later records the type.
        if(!errorCondition && EnumUtil.enumToString(SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION).equals(policy)) {
            // toggle the server snapshot record trigger flag.
            toggle.set(true);
            return;
        }

        String snapshotType = EnumUtil.enumToString(SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION).equals(
                    policy) ? "" : "";
        addMetadataWithMessage(EUMMetadataKey.SERVER_SNAPSHOT_TYPE, snapshotType, messages[7]);
        snapshotRecorded = true;
    }

    public void recordServerSnapshot() {
        if(snapshotRecorded) {
            return;
        }
        // The compare-and-set lets only one caller consume an armed toggle; if the toggle is not
        // armed, nothing is recorded.
        if(toggle.compareAndSet(true, false)) {
            addMetadataWithMessage(EUMMetadataKey.SERVER_SNAPSHOT_TYPE, "", messages[7]);
            snapshotRecorded = true;
        }

    }

    public static void triggerServerSnapshot(final TransactionContext2 transactionContext) {
        // Does nothing for a null context, a context with EUM disabled, or a context without a
        // manager.
        if(transactionContext == null || !transactionContext.isEumEnabled()) {
            return;
        }
        final EumTransactionManager eumManager = transactionContext.getEumContext();
        if(eumManager != null) {
            eumManager.recordServerSnapshot();
        }
    }

    public void notifyCurrentBtEnded()
    {
        BusinessTransaction2 bt = getCurrentBt();
        notifyBtEnded(bt);
    }

    void notifyBtEnded(BusinessTransaction2 bt)
    {
        long btId = getBtId(bt);
        // Only a positive id of a BT that has not ended is removed from the tracked set.
        if(btId > 0 && !bt.isEnded()) {
            agent.getTrackedTransactions().removeId(btId);
        }
    }

    /** Stops the injection for the current business transaction when it is the one given. */
    public void releaseTransaction(long btId)
    {
        // With no current BT, getBtId returns 0, so a call with btId 0 also clears the flag.
        if(getBtId(getCurrentBt()) == btId) {
            singleBtActive = false;
        }
    }

    public String getAgentId()
    {
        return agent.getInjectedScript();
    }

    /**
     * Appends metadata to the target script.
     */
    public StringBuilder appendMetadata(StringBuilder script)
    {
        // Formats every stored entry with the captured options and appends the result to the
        // script.
        return agentInfo.appendInfo(script, EumMetadataFormatter.formatAll(metadata, contextData.options));
    }

    private void sendMetadata() {
        String message = messages[4];
        // Replays every entry collected so far, for example the GUID and account name added by
        // startRequest before the request was captured.
        for(EUMMetadataKey key : metadata.keySet()) {
            String str = EumMetadataFormatter.formatEntry(key, metadata.get(key), contextData.options);
            reporter.report(str, contextData.request, contextData.response, contextData.session, contextData.headers,
                        message);
        }
    }

    void addMetadata(EUMMetadataKey key, Object value) {
        // For example, with btCount 5 the value is stored and the message ends in 5; with btCount
        // 6 it is only logged.
        if(btCount <= maxCount) {
            addMetadataWithMessage(NumberUtil.normalizeKey(key), value, messages[2] + btCount);
            return;
        }

        // Skip some metadata if we've exceeded the number of BT records we need to report
        if(logger.isDebugEnabled()) {
            logger.debug(String.format(messages[3],
                        key, value, btCount, maxCount));
        }
    }

    void addMetadataWithMessage(EUMMetadataKey key, Object value, String message)
    {
        if(state == EUMContext.State.NO_REQUEST) {
            return;
        }
        // The map stores the normalized key, but the reported entry is formatted with the key as
        // given.
        metadata.put(NumberUtil.normalizeKey(key), value);
        String metadatum = EumMetadataFormatter.formatEntry(key, value, contextData.options);
        reporter.report(metadatum, contextData.request, contextData.response, contextData.session, contextData.headers,
                    message);
    }

    public String getGuid() {
        return guid;
    }

    public boolean isSingleBtActive() {
        return singleBtActive;
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    private int resultType;

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public void markFlushed()
    {
        flushed = true;
    }

    public boolean isFlushed() {
        return flushed;
    }

    public boolean isFilterRequest() {
        assert state != null;
        return state == EUMContext.State.IN_FILTER_REQUEST;
    }

    private TransactionRecord getTransactionContext() {
        return transactionMonitor.getTransactionRecord();
    }

    public BusinessTransaction2 getCurrentBt() {
        return entryPoint;
    }

    public long getBtId(BusinessTransaction2 bt)
    {
        // Callers treat the 0 returned for a null BT as meaning there is no BT.
        return bt == null ? 0 : bt.getId();
    }

    String getGlobalAccountName() {
        return EumConfigService.getGlobalAccountName();
    }

    private static char[] stringToCharsXor(String s)
    {
        char[] result = s.toCharArray();

        // Only a single-character string is changed; any other input is returned as its plain
        // character array.
        if(result.length == 1) {
            result[0] ^= 0x31;
        }

        return result;
    }

    private static String charsXorToString(char[] chars)
    {
        for(int i = 0, clen = chars.length; i < clen; ++i) {
            // Each character is XORed in place with a key that repeats every five positions, and
            // the result is interned.
            chars[i] ^= ((i % 5) == 4 ? 0x31 : ((i % 5) == 3 ? 0x69 : ((i % 5) == 2 ? 0x02 : ((i % 5) == 1 ? 0x64 : 0x6c))));
        }

        return new String(chars).intern();
    }
}
