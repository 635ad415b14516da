/*
 * Holds the per-transaction state of one monitored business transaction, as seen from the thread
 * that runs it. This state covers its entry point info, caller chain, snapshot, naming, timing,
 * socket I/O counters and exit-call metric accumulators. The constructor stamps each instance with
 * a sequence number, registers it with the agent registry, records its start time, node name and a
 * fresh counter. setStarted and setActive both run updateDebugState, which keeps runtime tracing
 * on only while both flags are true. Socket counters change only in detail mode, and accumulators
 * filled by recordMetric and getOrCreateTimedAggregate are flushed together by flushMetrics. Most
 * other members are plain fields with accessors, many reached under several alias names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TransactionContext extends DelegatingSnapshotContext implements com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext, com.fenvetra.ee.agent.util.AgentComponent
{
    /**
     * Logger whose name is built by the same decode(prepare(...)) step as the STRINGS table.
     * Static fields are initialised in textual order, and this one needs only the static helper
     * methods, so it can run first.
     */
    private static final Logger LOG = Logger.getLogger(decode(prepare("")));
    /**
     * Shared by every instance; each constructor call takes the next id into instanceNumber, which
     * equals, hashCode, getInstanceId and getSequencePrefix depend on.
     */
    private static com.fenvetra.ee.agent.util.IdGenerator idSequence = new com.fenvetra.ee.agent.util.IdGenerator();

    /**
     * May be null: the constructor, getTransactionName, isDiscoveryPending and toString check for
     * that. getTransactionId, getEntryPointName, getEntryPointType and the log lines in
     * updateDebugState read it directly, so those require a non-null info.
     */
    private final BusinessTransaction2 info;
    private BusinessTransaction2 parentEntryPoint;
    private CacheMapUtil callTracker;
    /**
     * Starts as a list from AgentIdentity.newList(), and setExitCalls or setCorrelations can
     * replace it, even with null. isLastExitComplete and hasCallerChain check for null; isChained
     * and, when tracking is on, isExcludedFromSnapshot do not.
     */
    private List<CallerChainEntry> exitCalls = com.fenvetra.ee.agent.util.AgentIdentity.newList();
    private boolean trackingEnabled;

    private boolean detected;
    private RequestUserExperience userExperience;

    private boolean instrumented;
    
    private boolean isSampled;

    /**
     * Defaults to true, so a transaction marked started in the constructor begins tracing at once;
     * volatile because other threads may read or flip it.
     */
    private volatile boolean active = true;

    /**
     * Exposed as isSuspended and setSuspended, and printed by describe next to the active flag.
     */
    private volatile boolean zombie = false;
    private String transactionKey;
    private String requestKey;
    private String resolvedName;
    private ThresholdComparison profile;
    private TransactionNamingInfo errorInfo;
    private String correlationId;
    /**
     * Taken from Clock.now in the constructor; getDuration subtracts it from the current time
     * while no response time is known.
     */
    private final long startTime;
    private boolean completed;
    private boolean suppressed = false;
    private String matchedRule;
    private TransactionContext3 timingInfo;
    private boolean snapshotEnabled;
    private boolean forcedSnapshot;
    private String sessionKey;
    private boolean aborted = false;
    /**
     * Final copy of the id drawn from idSequence, so it never changes after construction and keeps
     * hashCode stable.
     */
    private final int instanceNumber;
    private boolean discarded;
    private TransactionContext3 completionTiming = null;
    private int accumulatedCount;
    private volatile boolean started;
    private volatile boolean tracing;
    private volatile boolean wrapped = false;
    private com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext txSnapshot;
    
    public TransactionContext(BusinessTransaction2 info) {
        // Defaults the owner to the calling thread and the agent context to the one
        // TransactionMonitorService4 holds.
        this(info, com.fenvetra.ee.agent.util.ThreadUtils.currentThread(), TransactionMonitorService4.getAgentContext());
    }
    
    public TransactionContext(BusinessTransaction2 info, AgentContext service)
    {
        // Uses the calling thread as owner with the given agent context.
        this(info, com.fenvetra.ee.agent.util.ThreadUtils.currentThread(), service);
    }

    public TransactionContext(BusinessTransaction2 info, Thread owner) {
        // Uses the given owner thread with the agent context held by TransactionMonitorService4.
        this(info, owner, TransactionMonitorService4.getAgentContext());
    }

    public TransactionContext(BusinessTransaction2 info, Thread owner, AgentContext contextProvider)
    {
        // The owner thread goes to DelegatingSnapshotContext; instance field initialisers such as
        // gcTimeAtStart, the lists and the completion handler run right after this call, before
        // the rest of the body.
        super(owner);
        this.instanceNumber = idSequence.nextId();
        this.info = info;
        // contextProvider must not be null, because its configuration channel is read further
        // down.
        this.agentContext = contextProvider;
        if (info != null)
        {
            // Copies the instrumented flag once; later changes to info are not mirrored unless
            // setInstrumented is called again.
            setInstrumented(info.isInstrumented());
            
            // A debug request counts the transaction with the shared metric registry, which is
            // skipped when that registry is null. It then marks the context started; active
            // already defaults to true, so updateDebugState starts runtime tracing here.
            if (info.isDebugRequested()) {
                if (metricRegistry != null) {
                    long value = this.info.getId();
                    metricRegistry.recordDebugTransaction(value);
                }
                setStarted(true);
            }
        }
        // The creation stack is kept only while hotspot collection is on; describe prints it when
        // present and leaves it out otherwise.
        if (com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4.isHotspotActive()) {
            this.creationStack = com.fenvetra.ee.agent.util.ThreadUtils.captureStackTrace(Thread.currentThread());
        }
        
        com.fenvetra.ee.agent.util.AgentRegistry.getInstance().register(this);

        // Start time used by getStartTime and by getDuration's fallback.
        startTime = com.fenvetra.ee.util.Clock.now();

        IConfigurationChannel runtimeContext = contextProvider.getConfigChannel();
        // Without a configuration channel nodeName stays null, and getNodeName returns null.
        if (runtimeContext != null) {
            this.nodeName = runtimeContext.getComponentNodeName();
        }
        // Fresh counter starting at 0, read by getSequenceNumber and getExitCallSequence;
        // setSequence can swap it for a shared one.
        this.sequence = new com.fenvetra.ee.util.javaspecific.BoundedCounter(0);
    }
    
    /**
     * Defaults to true; isDisabled reports the inverse.
     */
    private boolean transactionEnabled = true;

    public void setTransactionEnabled(boolean enabled) {
        transactionEnabled = enabled;
    }
    
    public boolean getTransactionEnabled() {
        return transactionEnabled;
    }
    public void markWrapped()
    {
        // The flag is only set while the agent kernel reports itself active, so a call made while
        // it is inactive is simply lost.
        if (com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isActive()) {
            wrapped = true;
        }
    }

    public boolean isWrapped()
    {
        // Whenever the kernel is inactive this answers false, even if an earlier markWrapped set
        // the flag.
        if (com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isActive()) {
            return wrapped;
        }
        return false;
    }

    public BusinessTransaction2 getInfo()
    {
        return info;
    }

    public String getTransactionName()
    {
        if (info != null) {
            return info.getName();
        }
        return null;
    }

    // made when first asked for, on the thread that starts the transaction
    public CacheMapUtil getCallTracker()
    {
        // hasCallerState, getCallerName, containsCallee, getCallees and getCacheMap all go through
        // here, so calling any of them creates the tracker if none exists yet.
        if (callTracker == null) {
            callTracker = new CacheMapUtil(this);
        }
        return callTracker;
    }

    public void setCallerState(CacheMapUtil callerState)
    {
        // Replaces the tracker outright, including with null, in which case the next
        // getCallTracker call builds a new one.
        callTracker = callerState;
    }
    
    public void setExitCalls(List<CallerChainEntry> l)
    {
        exitCalls = l;
    }

    public boolean isTrackingEnabled()
    {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean enabled)
    {
        trackingEnabled = enabled;
    }

    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext getSnapshotInfo()
    {
        return getSnapshot();
    }

    public boolean isDetected()
    {
        return detected;
    }

    public void setDetected(boolean detected)
    {
        this.detected = detected;
    }
    
    
    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext createSnapshot(String transactionName, String request, com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5 callback)
    {
    	// Same as the four-argument form with a null snapshot configuration.
    	return createSnapshot(transactionName, request, callback, null);
    }

    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext createSnapshot(String transactionName,
            String request, com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5 callback,
            com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig configuration)
    {
        // The EUM context's guid becomes the snapshot token; with no EUM context the token is
        // null.
        String token = eumContext != null ? eumContext.getGuid() : null;
        IConfigurationChannel runtimeInfo = this.agentContext.getConfigChannel();
        String runtimeId = null;
        String controllerAppAgentId = null;
        // Node name and node id are passed on only once the configuration channel is registered;
        // before that the snapshot gets a null runtime id and keeps its own agent id.
        if (runtimeInfo != null && runtimeInfo.isRegistered()) {
            runtimeId = runtimeInfo.getComponentNodeName();
            controllerAppAgentId = runtimeInfo.getNodeIDString();
        }
        
        // The new snapshot context is only returned, not kept; setSnapshot is what makes it the
        // one getSnapshot and the snapshot checks below see.
        com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext sc = new com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext(
                this, transactionName, request, callback, configuration, token, runtimeId);
        if (controllerAppAgentId != null) {
            sc.setAgentId(controllerAppAgentId);
        }

        if (LOG.isDebugEnabled()) {
            // Reads getInfo().getName(), so with debug logging on this needs a non-null info.
            LOG.debug(STRINGS[9] + getInfo().getName() + STRINGS[8] + getTransactionKey() + STRINGS[7] + token + "");
        }
        if (eumContext != null) {
            // Tells the EUM context the snapshot policy for this transaction name is false once a
            // snapshot context has been made.
            eumContext.setSnapshotPolicy(transactionName, false);
        } 
        return sc;
    }

    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext getSnapshot()
    {
        return txSnapshot;
    }

    public void setSnapshot(com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext snapshotContext)
    {
        txSnapshot = snapshotContext;
    }

    public boolean addSnapshotData(String key, Object value, java.util.Set<com.appdynamics.apm.appagent.api.DataScope> scopes)
    {
        // Returns false with no data stored when there is no current snapshot or the scopes lack
        // SNAPSHOTS. Because the null check comes first, scopes is only read when a snapshot
        // exists, and must then be non-null.
        if (txSnapshot == null || !scopes.contains(com.appdynamics.apm.appagent.api.DataScope.SNAPSHOTS)) {
            return false;
        }
        // The value is stored as String.valueOf, so a null value is stored as the text "null" and
        // a number 42 as "42".
        txSnapshot.addData(key, String.valueOf(value));
        return true;
    }

    public List<CallerChainEntry> getCallerChain()
    {
        return exitCalls;
    }

    public boolean hasCallerState()
    {
        // Builds the caller tracker if needed, then asks whether its agent state is active.
        return getCallTracker().isStateActive();
    }
    
    public String getCallerName() {
        if (getCallTracker().isStateActive()) {
            // Returns the name only when the tracker's state is active, and null otherwise.
            return getCallTracker().getAgentState().getName();
        }
        return null;
    }

    public void setInstrumented(boolean instrumented)
    {
        this.instrumented = instrumented;
    }
    
    public boolean isInstrumented()
    {
        return instrumented;
    }
    
    public boolean containsCallee(ErrorInfo resolvedName) {
        // Unlike getCallees, this does not check isStateActive first and asks the agent state
        // directly.
        return getCallTracker().getAgentState().containsCallee(resolvedName);        
    }    
    
    public Collection<ErrorInfo> getCallees() {
        // Returns null, not an empty collection, while the tracker's state is inactive; getErrors
        // passes this result on unchanged.
        if (getCallTracker().isStateActive()) {
            return getCallTracker().getAgentState().getCallees();
        }
        return null;
    }
    
    public String getTransactionName2()
    {
        // Reads and writes transactionKey directly, without the registry lookups that
        // getTransactionKey and setTransactionKey perform.
        return transactionKey;
    }

    public void setTransactionName(String transactionName2)
    {
        this.transactionKey = transactionName2;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        // Any change runs updateDebugState, so clearing active stops runtime tracing and setting
        // it again restarts tracing if started is still true.
        this.active = active;
        updateDebugState();
    }

    public boolean isSuspended()
    {
        return zombie;
    }

    public void setSuspended(boolean zombie)
    {
        this.zombie = zombie;
    }

    public String getRequestKey()
    {
        return requestKey;
    }

    public void setRequestKey(String requestName)
    {
        this.requestKey = requestName;
    }

    public String getResolvedName()
    {
        return resolvedName;
    }
    
    public boolean hasResolvedName() {
        return resolvedName != null;
    }

    public void setResolvedName(String resolvedName)
    {
        this.resolvedName = resolvedName;
    }

    public ThresholdComparison getProfile()
    {
        return profile;
    }

    public void setProfile(ThresholdComparison profile)
    {
        this.profile = profile;
    }

    public TransactionNamingInfo getErrorInfo()
    {
        return errorInfo;
    }

    public void setErrorInfo(TransactionNamingInfo errorInfo)
    {
        this.errorInfo = errorInfo;
        // The debug line prints this context's toString and the new naming info, or a fixed
        // STRINGS entry when it is null.
        if (LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[4] + toString() + STRINGS[5] + (errorInfo != null ? errorInfo.toString() : STRINGS[6]));
        }
    }
    
    public String getTransactionKey() {
        // Two modes chosen by the static recordsEnabled flag. With records, a record is created in
        // the registry on first call and its display name is returned. Without them, the
        // registry's description is computed once and cached in transactionKey.
        if (TransactionMonitorService4.recordsEnabled) {
            if (transactionRecord == null) {
                transactionRecord = TransactionMonitorService4.getTransactionRegistry().createRecord(this);
            }
            return transactionRecord.getDisplayName();
        }
        if (transactionKey == null) {
            transactionKey = TransactionMonitorService4.getTransactionRegistry().describe(this);
        }
        return transactionKey;
    }    
    
    public void setTransactionKey(String newKey) {
        // In record mode the registry stores the current record under the new key;
        // transactionRecord is whatever is set at that moment, and may still be null if
        // getTransactionKey was never called.
        if (TransactionMonitorService4.recordsEnabled) {
            TransactionMonitorService4.getTransactionRegistry().storeRecord(transactionRecord, newKey, this);
        } else {
            // In legacy mode the registry is told of the rename only when an old key exists; the
            // first assignment just stores the new key.
            if (transactionKey != null) {
                TransactionMonitorService4.getTransactionRegistry().storeLegacy(transactionKey, newKey, this);
            }
            transactionKey = newKey;
        }
    }
    
    /** Determine if the last exit call is complete.
     *  
     * @return <code>true</code> if the last exit call exists and is complete
     */
    public boolean isLastExitComplete() {
        // For example, an empty list gives false. A list whose last entry reports
        // isExitCallIdMissing true also gives false, and a null list gives false without any
        // lookup.
        boolean result = false;
        if (exitCalls != null) {
            int i = exitCalls.size();
            result = (exitCalls.size() != 0 && !exitCalls.get(i - 1).isExitCallIdMissing());
        }
        return result;
    }
    
    /**
     * Gets the user experience.
     *
     * @return Returns the user experience.
     */
    public RequestUserExperience getUserExperience() {
        return userExperience;
    }
    
    /**
     * Sets the user experience.
     *
     * @param userExperience the new user experience.
     */
    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }
    
    /**
     * Check if there is a correlation id.
     *
     * @return <CODE>true</CODE> if there is a correlation id
     */
    public boolean hasCorrelationId() {
        return correlationId != null;
    }
    
    public void setCorrelationId(String correlationId) 
    {
        this.correlationId = correlationId;
    }

    public String getCorrelationId() 
    {
        return correlationId;
    }

    public boolean isCompleted() {
        return completed;
    }
    
    private String uniqueId;
    
    public String getUniqueId()
    {
        return uniqueId;
    }
    
    public void setUniqueId(String e)
    {
        // String.valueOf turns a null argument into the text "null", so after setUniqueId(null)
        // getUniqueId returns "null", not null.
        this.uniqueId = String.valueOf(e);
    }

    public long getStartTime()
    {
        return startTime;
    }
    
    public void setCompleted(boolean b) {
        completed = b;
    }

    public boolean isSampled2() {
        return isSampled;
    }

    public void setSampled2(boolean sampled) {
        isSampled = sampled;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
    
	public String getMatchedRule() {
		return matchedRule;
	}

	public void setMatchedRule(String matchedRule) {
		this.matchedRule = matchedRule;
	}

	public TransactionContext3 getTimingInfo() {
		return timingInfo;
	}

	public void setTimingInfo(TransactionContext3 timingInfo) {
		this.timingInfo = timingInfo;
	}


	public boolean isSnapshotEnabled() {
		return snapshotEnabled;
	}

	public void setSnapshotEnabled(boolean snapshotEnabled) {
		this.snapshotEnabled = snapshotEnabled;
	}


	public boolean isForcedSnapshot() {
		return forcedSnapshot;
	}

	public void setForcedSnapshot(boolean forcedSnapshot) {
		this.forcedSnapshot = forcedSnapshot;
	}

	public TransactionSnapshotContext getReporter() {
		// The delegate comes from DelegatingSnapshotContext; getDynamicProperties and
		// setDynamicProperties also forward to it.
		return delegate;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public TransactionContext3 getCompletionTiming() {
		return completionTiming;
	}

	public void setCompletionTiming(TransactionContext3 completionTiming) {
		this.completionTiming = completionTiming;
	}

	/**
	 * @return the discarded
	 */
	public boolean isDiscarded() {
		return discarded;
	}

	/**
	 * @param discarded the discarded to set
	 */
	public void setDiscarded(boolean discarded) {
		this.discarded = discarded;
	}

	/**
	 * @return the aborted
	 */
	public boolean isAborted() {
		return aborted;
	}

	/**
	 * @param aborted the aborted to set
	 */
	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public void addAccumulated(int acc) {
		// Plain int addition with no bound, so very large totals wrap around to negative values.
		accumulatedCount += acc;
	}

	public int getAccumulatedCount() {
		return accumulatedCount;
	}

	public void setStarted(boolean started) {
		// Like setActive, this runs updateDebugState, so the pair of flags decides together
		// whether runtime tracing runs.
		this.started = started;
		updateDebugState();
	}

	public boolean isStarted() {
		return started;
	}
    public boolean isTracing() {
        return tracing;
    }

	// Starts runtime tracing when the transaction is started and active, stops it otherwise.
	private void updateDebugState() {
		// The tracing flag makes start and stop happen once per transition. For example,
		// setStarted(true) with active true starts tracing; setActive(false) stops it;
		// setActive(true) starts it again because started is still true. Both log lines read
		// info.getId(), so a transition needs a non-null info.
		if (started && active) {
			if (!tracing) {
			    com.fenvetra.ee.agent.util.RuntimeTracing.start();
			    tracing = true;
	            LOG.debug(STRINGS[22] + Long.toString(info.getId()) + STRINGS[21] + Thread.currentThread().toString());
			}
		} else {
			if (tracing) {
		        LOG.debug(STRINGS[23] + Long.toString(info.getId()) + STRINGS[21] + Thread.currentThread().toString());
		        com.fenvetra.ee.agent.util.RuntimeTracing.stop();
		        tracing = false;
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Identity by instanceNumber alone, matching hashCode. Two contexts compare equal only
		// when they carry the same generated id, whatever their other fields hold.
		if( this==obj )return true;
		if( obj==null || getClass()!=obj.getClass() )return false;
		TransactionContext other = (TransactionContext) obj;
		return this.instanceNumber==other.instanceNumber;
	}

	private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 transactionRecord;

	public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 getTransactionRecord() {
		return transactionRecord;
	}

	public void setTransactionRecord(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 transactionRecord) {
		this.transactionRecord = transactionRecord;
	}

	private long cpuTime;
	public long getCpuTime() {
		return cpuTime;
	}
	
	public void setElapsedTime(long elapsedTime) {
		this.cpuTime = elapsedTime;
	}


	private com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey callStackSource;
	   
	public String getCallStackTop() {
	       // Falls back to the default root node label while no call-stack source is set.
	       if (callStackSource != null) {
	           return callStackSource.getLabel();
	       } else {
	           return com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey.ROOT_DEFAULT.getLabel();
	       }
	}
	   
	public String getCallStackBottom() {
	       // Falls back to the default root node detail while no call-stack source is set.
	       if (callStackSource != null) {
	           return callStackSource.getDetail();
	       } else {
	           return com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey.ROOT_DEFAULT.getDetail();
	               }
	}
	   
	public void setCallStackSource(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey callStackSource) {
	       this.callStackSource = callStackSource;
	}

    public boolean isDebugStarted()
    {
        // the debug flag travels in the correlation header the transaction was started with
        if (getCorrelationHeader() != null) {
            // Looks up the key held in STRINGS[0] in the parsed header. A missing key gives false,
            // and Boolean.parseBoolean makes only a case-insensitive "true" count as true.
            String isDebugStarted = new CorrelationHeaders(getCorrelationHeader()).get(STRINGS[0]);
            if (isDebugStarted == null) {
                return false;
            }
            return Boolean.parseBoolean(isDebugStarted);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Uses the generated instance id, so the hash stays the same for the object's lifetime
        // even as its mutable fields change.
        return instanceNumber; 
    }
    /**
     * @return the parentEntryPoint
     */
    public BusinessTransaction2 getParentInfo() {
        return parentEntryPoint;
    }

    /**
     * @param parentEntryPoint the parentEntryPoint to set
     */
    public void setParentEntryPoint(BusinessTransaction2 parentEntryPoint) {
        this.parentEntryPoint = parentEntryPoint;
    }
    
    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager eumContext;
    public void setEumContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager eumContext) {
        this.eumContext = eumContext;
    }
    
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager getEumContext() {
        return eumContext;
    }
    

    @Override
    public String toString() {
	    StringBuilder b = new StringBuilder();
	    // The entry point type is shown only when info exists; the info itself is appended either
	    // way, printed as "null" when absent.
	    String entryPoint = "";
	    if (this.info != null) {
	        entryPoint = STRINGS[14] + this.info.getEntryPointType();
	    }
	    b.append(STRINGS[11]).append(STRINGS[15]).append(this.info).append(entryPoint);
	    // Optional parts appear only when set. The current transaction node from the superclass is
	    // shown when present, with a fixed text in its place otherwise.
	    if (transactionKey != null) b.append(STRINGS[12]).append(transactionKey);
	    b.append((getTransaction() != null) ? STRINGS[18] + getTransaction() : STRINGS[20]);
	    if (trackingEnabled) b.append(STRINGS[17]).append(trackingEnabled);
	    if (detected) b.append(STRINGS[13]).append(detected);
	    if (completed) b.append(STRINGS[19]).append(completed);
        if (sessionKey != null) b.append(STRINGS[10]).append(sessionKey);
	    // The identity hash separates instances in logs even when their other printed fields
	    // match.
	    b.append(STRINGS[16]).append(System.identityHashCode(this));
	    return b.append(']').toString();
    }
    
    private boolean eumEnabled;
    public boolean isEumEnabled() {
        return eumEnabled;
    }
    
    public void setEumEnabled(boolean isEumEnabled) {
        this.eumEnabled = isEumEnabled;
    }
    
    private boolean extended;
    public boolean isExtended() {
        return extended;
    }
    
    public void setExtended(boolean extended) {
        this.extended = extended;
    }
    
    private String label;
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    private com.fenvetra.ee.agent.util.CpuTimeTracker cpuTimeTracker;
    public com.fenvetra.ee.agent.util.CpuTimeTracker getCpuTimeTracker() {
        return cpuTimeTracker;
    }

    public void recordCpuTime(long resultCpuTime) {
        // The tracker is created on the first recorded value, so getCpuTimeTracker returns null
        // until then.
        if (null == cpuTimeTracker) {
            cpuTimeTracker = new com.fenvetra.ee.agent.util.CpuTimeTracker();
        }
        this.cpuTimeTracker.add(resultCpuTime);
    }
    
    /**
     * Each socket measure is split in two: the instrumented fields count I/O seen while a
     * transaction node was current, and the unmatched fields count I/O seen without one. The
     * public getters add both halves together.
     */
    private long bytesReadInstrumented;
    private long bytesWrittenInstrumented;
    private long readTimeInstrumented;
    private long writeTimeInstrumented;
    private int readCountInstrumented;
    private int writeCountInstrumented;
    private long unmatchedBytesRead;
    private long unmatchedBytesWritten;
    private long unmatchedReadTime;
    private long unmatchedWriteTime;
    private int unmatchedReads;
    private int unmatchedWrites;
    
    /**
     * Public nesting depths, changed by the start and end methods below.
     */
    public int socketReadDepth;
    public int socketWriteDepth;

    public void socketBytesRead(long byteCount, long timing) {
        // Nothing is counted unless detail mode is on. For example, reading 100 bytes taking 5
        // with a current node, then 40 bytes taking 2 without one, gives getBytesRead 140,
        // getReadTime 7 and getReadCount 2. getIoTime counts only the 5, because it sums the
        // instrumented times alone.
        if (TransactionMonitorService4.isDetailModeEnabled()) {
            TransactionNode txNode = getTransaction();
            if (txNode != null) {
                // The node gets the same bytes and time, so the node total and this context's
                // instrumented total move together.
                txNode.addBytesRead(byteCount, timing);
                bytesReadInstrumented += byteCount;
                readTimeInstrumented += timing;
                readCountInstrumented++;
            } else {
                unmatchedBytesRead += byteCount;
                unmatchedReadTime += timing;
                unmatchedReads++;
            }
        }
    }

    public void socketBytesWritten(long byteCount, long timing) {
        // Mirrors socketBytesRead for writes: detail mode only, with the counts split by whether a
        // transaction node is current.
        if (TransactionMonitorService4.isDetailModeEnabled()) {
            TransactionNode txNode = getTransaction();
            if (txNode != null) {
                txNode.addBytesWritten(byteCount, timing);
                bytesWrittenInstrumented += byteCount;
                writeTimeInstrumented += timing;
                writeCountInstrumented++;
            } else {
                unmatchedBytesWritten += byteCount;
                unmatchedWriteTime += timing;
                unmatchedWrites++;
            }
        }
    }
    
    public int getReadCount()
    {
    	// Sum of instrumented and unmatched reads; the other totals below add their two halves in
    	// the same way.
    	return readCountInstrumented + unmatchedReads;
    }
    
    public long getBytesRead()
    {
    	return bytesReadInstrumented + unmatchedBytesRead;
    }
    
    public long getReadTime()
    {
    	return readTimeInstrumented + unmatchedReadTime;
    }
    
    public int getWriteCount()
    {
    	return writeCountInstrumented + unmatchedWrites;
    }
    
    public long getBytesWritten()
    {
    	return bytesWrittenInstrumented + unmatchedBytesWritten;
    }
    
    public long getWriteTime()
    {
    	return writeTimeInstrumented + unmatchedWriteTime;
    }

    public int startOfSocketRead() {
        // Returns the new depth, so a caller can tell the outermost read: start returns 1 on
        // entering it, and the matching end returns 0 on leaving. There is no lower bound, so an
        // unmatched end goes negative.
        socketReadDepth++;
        return socketReadDepth;
    }

    public int endOfSocketRead() {
        socketReadDepth--;
        return socketReadDepth;
    }
    public int startOfSocketWrite() {
        // Same nesting count for writes, with the same return values as the read pair.
        socketWriteDepth++;
        return socketWriteDepth;
    }

    public int endOfSocketWrite() {
        socketWriteDepth--;
        return socketWriteDepth;
    }

    public boolean hasSocketActivity() {
        // True once any read or write has been counted, whether or not a node was current.
        return (readCountInstrumented + unmatchedReads + writeCountInstrumented + unmatchedWrites) > 0;
    }

    /**
     * One accumulator per exit point metric set; a plain HashMap, and flushMetrics flushes its
     * values without removing them.
     */
    private final Map<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator> metricAggregates = new HashMap<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator>();

    public void recordMetric(boolean synchronous, boolean error, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet metricSet, long time) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator metric = metricAggregates.get(metricSet);
        // an accumulator of the other mode is flushed and replaced
        if (metric != null && metric.isDetailed() != synchronous) {
            metric.flush();
            metric = null;
        }
        if (metric == null) {
            metric = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator(metricSet, synchronous);
            metricAggregates.put(metricSet, metric);
        }
        metric.record(time, error);
    }
    
    public void recordTimedEntry(boolean synchronous, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator metricAggregate, long time, boolean error) {
        // Records straight into the given accumulator; the synchronous argument is not read.
        metricAggregate.record(time, error);
    }

    private HashMap<Long, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator> timedAggregates;
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator getOrCreateTimedAggregate(long childExitPoint, boolean synchronous) {
        // The map is created on first use, so flushMetrics must and does check for null.
        if (timedAggregates == null) {
            timedAggregates = new HashMap<Long, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator>();
        }
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator aggregate = timedAggregates.get(childExitPoint);
        if (aggregate == null) {
            // One accumulator per child exit point id, created with no metric set and the mode
            // given on that first call; later calls return it whatever mode they pass.
            aggregate = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator(null, synchronous);
            timedAggregates.put(childExitPoint, aggregate);
        }
        return aggregate;
    }

    public boolean isReportable()
    {
        // Always true for this type.
        return true;
    }

    public String describe()
    {
        StringBuilder sb = new StringBuilder(toString());
        // Adds the active and suspended flags through a format pattern from STRINGS, then the
        // snapshot and the creation stack when each is present.
        sb.append(String.format(STRINGS[3], Boolean.toString(active), Boolean.toString(zombie)));
        
        if (txSnapshot != null) {
            sb.append(STRINGS[1]).append(txSnapshot.toString());
        }
        if (creationStack != null) {
            String stack = com.fenvetra.ee.agent.util.ThreadUtils.formatStackTrace(creationStack);

            sb.append(STRINGS[2]).append(stack);
        }

        return sb.toString();
    }

    public void flushMetrics() {
        // Flushes every accumulator in both maps; the maps keep their entries afterwards.
        flushAggregates(metricAggregates.values());
        if (timedAggregates != null) {
            flushAggregates(timedAggregates.values());
        }
    }

    private void flushAggregates(Collection<? extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator> aggregates) {
        for (com.fenvetra.ee.agent.appagent.services.transactionmonitor.ResponseTimeAccumulator collector : aggregates) {
            collector.flush();
        }
    }

    private boolean markedForRemoval;

    public boolean isMarkedForRemoval() {
        return markedForRemoval;
    }

    public void setMarkedForRemoval(boolean flagLb) {
        this.markedForRemoval = flagLb;
    }

    private String backendName;

    public String getBackendName() {
        return backendName;
    }

    public void setBackendName(String backendName) {
        this.backendName = backendName;
    }
    
    private String backendId;

    public String getBackendId() {
        return backendId;
    }

    public void setBackendId(String backendId) {
        this.backendId = backendId;
    }
    
    @Override
    public void setDynamicProperties(List<DynamicPropertyEntity> dynamicPropertyEntities)
    {
        this.delegate.setDynamicProperties(dynamicPropertyEntities);
    }
    
    /**
     * @return the dynamic properties held by the reporter
     */
    @Override
    public List<DynamicPropertyEntity> getDynamicProperties() 
    {  
        return this.delegate.getDynamicProperties();
    }
    
    private boolean hasErrors;

    public boolean hasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }
    
    private boolean excludedFromSnapshot;
    /**
     * Determines if this transaction should not be included in the snapshot, based on
     * the flag and the last exit call.
     */
    public boolean isExcludedFromSnapshot() {
        // The explicit flag wins. Otherwise, with tracking on, the last caller chain entry
        // decides: when it has a non-null request guid, the result is the negation of
        // RequestUtil.isEmpty on that guid. An empty chain or a null guid leaves the result false,
        // and exitCalls must be non-null here.
        boolean result = excludedFromSnapshot;
        if (!result && trackingEnabled) {
            List<CallerChainEntry> transactionPath = exitCalls;
            if (transactionPath.size() >= 1) {
                CallerChainEntry last = transactionPath.get(transactionPath.size() - 1);
                if (last != null && last.getRequestGuid() != null)
                {
                    result = !com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUtil.isEmpty(
                    				com.fenvetra.ee.util.EnumUtil.coalesce(
                    						last.getRequestGuid(), last.getRequestGuid()));
                }
            }
        }    
        return result;
    }
    
    /**
     * @return <code>true</code> if the exit stats of the transaction record report data and <code>false</code> otherwise.
     */
    public boolean hasRecordedData() {
    	boolean result = false;
    	// False when there is no transaction record, no exit stats, or stats reporting no data.
    	if (transactionRecord != null) {
    		com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitStats exitStats = transactionRecord.getExitStats();
        	if (exitStats != null) {
        		result = exitStats.hasData();
        	}
       }	
       return result;
    }
    
    public void setExcludedFromSnapshot(boolean value) {
        this.excludedFromSnapshot = value;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    private String nodeName;
    
    public int getSequenceNumber() {
        return sequence.getValue();
    }
    
    public void setSequence(com.fenvetra.ee.util.javaspecific.BoundedCounter seq) {
        sequence = seq;
    }

    public com.fenvetra.ee.util.javaspecific.BoundedCounter getSequence() {
        return sequence;
    }

    private com.fenvetra.ee.util.javaspecific.BoundedCounter sequence;
    /** Stack trace captured when the object was created */
    private StackTraceElement[] creationStack;
    /** AgentContext associated with this transaction */
    private volatile AgentContext agentContext;

    /**
     * Read once when the class is initialised, from the agent context TransactionMonitorService4
     * holds then; the constructor skips it when null.
     */
    private static MetricRegistry metricRegistry = TransactionMonitorService4.getAgentContext().getMetricRegistry();

    private Thread ownerThread;
    private String requestGuid;
    private String requestId;
    private String correlationHeader;
    private String parentCorrelationId;
    private String diagnosticSessionName;
    private boolean diagnosticSession;
    private boolean configured;
    private boolean correlated;
    private boolean exitCallLimitLogged;
    private boolean hotspotEnabled;
    private boolean async;
    private boolean errorFlag;
    private boolean captureRequested;
    private boolean debugEnabled;
    private String callerName;
    private String className;
    private String methodName;
    private boolean collectCpu;
    private boolean configRefresh;
    private long counter;
    private String detail;
    private boolean diagnosticsEnabled;
    private boolean flagged;
    private boolean inInitialContext;
    private boolean inNamingLookup;
    private boolean marked;
    private boolean reaperChecked;
    private boolean remoteFlag;
    private boolean resetRequested;
    private int responseSize;
    private boolean slow;
    private String snapshotId;
    private boolean snapshotSelected;
    private String soapAction;
    private String stateDetails;
    private volatile String stallReason;
    private final com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMetrics snapshotMetrics =
            new com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMetrics();
    private TransactionContext3 entryPoint;

    public String getSnapshotReason() {
        // stateDetails backs getSnapshotReason, isInflightSlowSession and getInflightSessionInfo;
        // being non-null is what counts as an in-flight slow session.
        return stateDetails;
    }

    public boolean isInflightSlowSession() {
        return stateDetails != null;
    }

    public String getInflightSessionInfo() {
        return stateDetails;
    }

    public boolean isSamplingDisabled() {
        return isExcludedFromSnapshot();
    }

    public boolean isSkipped() {
        return isSuppressed();
    }

    public String getIdentifier() {
        return getUniqueId();
    }

    public boolean isDataCollectionEnabled() {
        return diagnosticsEnabled;
    }

    public boolean isChained() {
        // Calls isEmpty on the chain directly, so it needs a non-null exitCalls.
        return !getCallerChain().isEmpty();
    }

    public String getChainInfo() {
        // Formats the whole caller chain as one string through ExitCallFormatter.
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFormatter.format(getCallerChain());
    }

    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMetrics getSnapshotMetrics() {
        return snapshotMetrics;
    }

    public String getStallInfo() {
        return stallReason;
    }

    public void setStallReason(String stallReason) {
        this.stallReason = stallReason;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return getInfo();
    }

    public BusinessTransaction2 getTransactionInfo() {
        return getInfo();
    }

    public long getTransactionId() {
        // Both id getters read info directly and need it non-null.
        return info.getId();
    }

    public long getBusinessTransactionId() {
        return info.getId();
    }

    public CacheMapUtil getCacheMap() {
        return getCallTracker();
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAttributes getAttributes() {
        return attributes;
    }

    public void setCacheMapUtil(CacheMapUtil cacheMap) {
        setCallerState(cacheMap);
    }

    public List<CallerChainEntry> getCallChain() {
        return getCallerChain();
    }

    public void setCorrelations(List<CallerChainEntry> correlations) {
        setExitCalls(correlations);
    }

    private final java.util.Map<Long, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics> exitCallMetrics =
            new java.util.concurrent.ConcurrentHashMap<Long, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics>();

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics getExitCallMetrics(long customExitPointId, boolean async) {
        // One metrics object per custom exit point id, created on first request; the async
        // argument is not read.
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics metrics = exitCallMetrics.get(customExitPointId);
        if (metrics == null) {
            metrics = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics();
            exitCallMetrics.put(customExitPointId, metrics);
        }
        return metrics;
    }

    public SnapshotContext getActiveSnapshot() {
        return getSnapshot();
    }

    public SnapshotContext getSnapshotContext() {
        return getSnapshot();
    }

    public boolean hasSnapshot() {
        // hasSnapshot, isSnapshotting, isSnapshotInProgress and isRecording all test only whether
        // a current snapshot context is set.
        return getSnapshot() != null;
    }

    public boolean isSnapshotting() {
        return getSnapshot() != null;
    }

    public boolean isSnapshotInProgress() {
        return getSnapshot() != null;
    }

    public boolean isSnapshotTarget() {
        // True when snapshots are enabled for the transaction or one is forced.
        return isSnapshotEnabled() || isForcedSnapshot();
    }

    public void setThresholdComparison(ThresholdComparison comparison) {
        setProfile(comparison);
    }

    public void setForced(boolean forced) {
        setForcedSnapshot(forced);
    }

    public void setSnapshotForced(boolean forced) {
        setForcedSnapshot(forced);
    }

    public boolean isEnded() {
        return isCompleted();
    }

    public void setEnded(boolean ended) {
        setCompleted(ended);
    }

    public String getDescription() {
        return describe();
    }

    public boolean isDisabled() {
        return !getTransactionEnabled();
    }

    public int getSequenceCounter() {
        return getSequenceNumber();
    }

    public Collection<ErrorInfo> getErrors() {
        return getCallees();
    }

    public Thread getOwnerThread() {
        return ownerThread;
    }

    public void setOwnerThread(Thread ownerThread) {
        this.ownerThread = ownerThread;
    }

    public String getRequestGuid() {
        return requestGuid;
    }

    public void setRequestGuid(String requestGuid) {
        this.requestGuid = requestGuid;
    }

    public String getGuid() {
        return getRequestGuid();
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRequestId(long requestId) {
        // Stores the number as its decimal text, so 42 becomes "42".
        setRequestId(String.valueOf(requestId));
    }

    public String getCorrelationHeader() {
        return correlationHeader;
    }

    public void setCorrelationHeader(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public String getCorrelationValue() {
        return getCorrelationHeader();
    }

    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    public void setParentCorrelationId(String parentCorrelationId) {
        this.parentCorrelationId = parentCorrelationId;
    }

    public String getDiagnosticSessionName() {
        return diagnosticSessionName;
    }

    public void setDiagnosticSessionName(String diagnosticSessionName) {
        this.diagnosticSessionName = diagnosticSessionName;
    }

    public boolean isDiagnosticSession() {
        return diagnosticSession;
    }

    public void setDiagnosticSession(boolean diagnosticSession) {
        this.diagnosticSession = diagnosticSession;
    }

    public TransactionNode getCurrentExitNode() {
        return getCurrentNode();
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public boolean isCorrelated() {
        return correlated;
    }

    public void setCorrelated(boolean correlated) {
        this.correlated = correlated;
    }

    public boolean isExitCallLimitLogged() {
        return exitCallLimitLogged;
    }

    public void setExitCallLimitLogged(boolean exitCallLimitLogged) {
        this.exitCallLimitLogged = exitCallLimitLogged;
    }

    public boolean isHotspotEnabled() {
        return hotspotEnabled;
    }

    public void setHotspotEnabled(boolean hotspotEnabled) {
        this.hotspotEnabled = hotspotEnabled;
    }

    public boolean isHotspotCollectionEnabled() {
        return isHotspotEnabled();
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isAsyncTransaction() {
        return async;
    }

    public boolean isAsyncEntry() {
        return isAsyncTransaction();
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public boolean isErrorMarked() {
        return errorFlag;
    }

    public void setCaptureRequested(boolean captureRequested) {
        this.captureRequested = captureRequested;
    }

    public boolean isSnapshotRequested() {
        return captureRequested;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setCollectCpu(boolean collectCpu) {
        this.collectCpu = collectCpu;
    }

    public void setConfigRefresh(boolean configRefresh) {
        this.configRefresh = configRefresh;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setDiagnosticsEnabled(boolean diagnosticsEnabled) {
        this.diagnosticsEnabled = diagnosticsEnabled;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setInInitialContext(boolean inInitialContext) {
        this.inInitialContext = inInitialContext;
    }

    public void setInNamingLookup(boolean inNamingLookup) {
        this.inNamingLookup = inNamingLookup;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setReaperChecked(boolean reaperChecked) {
        this.reaperChecked = reaperChecked;
    }

    public void setRemoteFlag(boolean remoteFlag) {
        this.remoteFlag = remoteFlag;
    }

    public void setResetRequested(boolean resetRequested) {
        this.resetRequested = resetRequested;
    }

    public void setResponseSize(int responseSize) {
        this.responseSize = responseSize;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public void setSnapshotSelected(boolean snapshotSelected) {
        this.snapshotSelected = snapshotSelected;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public void setStateDetails(String stateDetails) {
        this.stateDetails = stateDetails;
    }

    public void setEntryPoint(TransactionContext3 entryPoint) {
        this.entryPoint = entryPoint;
    }

    public TransactionContext3 getEntryPoint() {
        return entryPoint;
    }

    private final EntryPointInfo entryPointInfo = new EntryPointInfo();

    public EntryPointInfo getEntryPointInfo() {
        return entryPointInfo;
    }

    public String getEntryPointName() {
        return info.getName();
    }

    public TransactionEntryPointType getEntryPointType() {
        return info.getEntryPointType();
    }

    /**
     * Built with this during field initialisation, before the constructor body has set info, start
     * time or node name.
     */
    private final TransactionCompletionHandler completionHandler = new TransactionCompletionHandler(this);
    private boolean sequentialMode;
    private String sequentialParent;
    private int sequentialIndex;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContextState savedState;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.SyncIOIdentifier syncIOIdentifier;
    private boolean deferredLinking;
    private TransactionStats callerStats;
    private String upstreamInfo;
    private String groupName;

    public TransactionCompletionHandler getCompletionHandler() {
        return completionHandler;
    }

    public void setSequentialMode(boolean sequentialMode) {
        this.sequentialMode = sequentialMode;
    }

    public boolean isSequentialMode() {
        return sequentialMode;
    }

    public void setSequentialParent(String sequentialParent) {
        this.sequentialParent = sequentialParent;
    }

    public String getSequentialParent() {
        return sequentialParent;
    }

    public void setSequentialIndex(int sequentialIndex) {
        this.sequentialIndex = sequentialIndex;
    }

    public int getSequentialIndex() {
        return sequentialIndex;
    }

    public void setSavedState(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContextState savedState) {
        this.savedState = savedState;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContextState getSavedState() {
        return savedState;
    }

    public void setSyncIOIdentifier(com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.SyncIOIdentifier syncIOIdentifier) {
        this.syncIOIdentifier = syncIOIdentifier;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.SyncIOIdentifier getSyncIOIdentifier() {
        return syncIOIdentifier;
    }

    public void setDeferredLinking(boolean deferredLinking) {
        this.deferredLinking = deferredLinking;
    }

    public boolean isDeferredLinking() {
        return deferredLinking;
    }

    /** The asynchronous context this transaction was started from, whose statistics it carries on. */
    public void setContext(TransactionStats callerStats) {
        this.callerStats = callerStats;
    }

    /** The record of the transaction this one continues: its statistics are carried on, and the continuation is kept and ended under it. */
    public void setContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 record) {
        // For a TransactionContext2 argument Java picks this overload over the TransactionStats
        // one, since it is the more specific type. It therefore also replaces transactionRecord.
        this.callerStats = record;
        this.transactionRecord = record;
    }

    public TransactionStats getTransactionStats() {
        return callerStats;
    }

    public void setUpstreamInfo(String upstreamInfo) {
        this.upstreamInfo = upstreamInfo;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    private List<TransactionDataItem> cachedDataItems;

    public List<TransactionDataItem> getCachedDataItems() {
        return cachedDataItems;
    }

    public void setCachedDataItems(List<TransactionDataItem> cachedDataItems) {
        this.cachedDataItems = cachedDataItems;
    }

    /**
     * Message fragments indexed from 0 to 23 by the logging, toString, describe and isDebugStarted
     * code; adding or reordering entries shifts those indexes. Static fields are initialised in
     * textual order, so this array is only ready after the earlier static fields.
     */
    private static final String[] STRINGS = { 
    		decode(prepare("")), 
    		decode(prepare("")), 
    		decode(prepare("")), 
    		decode(prepare("")), 
    		decode(prepare("")), 
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")), 
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")),
            decode(prepare("")), 
            decode(prepare("")), 
            decode(prepare("")), 
            decode(prepare("")), 
            decode(prepare("")), 
            decode(prepare("")), 
            decode(prepare("")), 
            decode(prepare("")),
            decode(prepare("")),
    };

    private static char[] prepare(String s) {
        // Converts to a char array, and for a one-character input XORs that character with a fixed
        // key before decode runs; longer or empty inputs pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2e;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Works in place on the given array, XORing each character with a key picked by its
        // position modulo 5, so the pattern repeats every five characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    // The transaction as the context of the thread that runs it: the service and rules it was matched by, the
    // record and correlation it carries, and the thread measurements taken of it.

    private com.fenvetra.ee.agent.appagent.services.AbstractService service;
    /**
     * These lists are copy-on-write, so readers can iterate them while entries are added.
     */
    private final List<String> errorMessages = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private final List<TransactionDataItem> extraDataItems = new java.util.concurrent.CopyOnWriteArrayList<TransactionDataItem>();
    private final List<Map> pendingDataMaps = new java.util.concurrent.CopyOnWriteArrayList<Map>();
    private TransactionContext2 runtimeState;
    private TransactionRecord session;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext remoteContext;
    private CrossAppBreadCrumb breadCrumb;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics serviceEndpoint;
    private final com.fenvetra.ee.util.collections.PropertyMap propertyMap = new com.fenvetra.ee.util.collections.PropertyMap();
    private final List<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule> matchPointRules =
            new java.util.concurrent.CopyOnWriteArrayList<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule>();
    private final List<String> excludedUrls = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData requestHandler;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext parentContext;
    private final com.fenvetra.ee.agent.appagent.services.BusinessDataCollector businessDataCollector =
            new com.fenvetra.ee.agent.appagent.services.BusinessDataCollector();
    /**
     * Total collection time of all collectors when this instance was built; getGcTime subtracts it
     * from the current total.
     */
    private final long gcTimeAtStart = totalGcTime();
    private String hostName;
    private String url;
    private String path;
    private String contentType;
    private String entryName;
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAttributes attributes =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAttributes();
    private String nameHint;
    private boolean registered;
    private boolean ready;
    private boolean dirty;
    private boolean errorLogging;
    /**
     * Defaults to true; setDetached(true) sets it false.
     */
    private boolean attached = true;
    private boolean propagated;
    private boolean propagating;
    private boolean httpEnabled;

    public List<TransactionDataItem> getExtraDataItems() {
        return extraDataItems;
    }

    public Map<String, String> getCollectedData() {
        return propertyMap;
    }

    public boolean hasPendingDataMaps() {
        return !pendingDataMaps.isEmpty();
    }

    public List<Map> getPendingDataMaps() {
        return pendingDataMaps;
    }

    /** Keeps a map of values for the transaction until its data is collected. */
    public void addPendingDataMap(Map dataMap) {
        pendingDataMaps.add(dataMap);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public com.fenvetra.ee.agent.appagent.services.AbstractService getService() {
        return service;
    }

    public void setService(com.fenvetra.ee.agent.appagent.services.AbstractService service) {
        this.service = service;
    }

    /** Drops the rules, properties and state the context gathered. */
    public void resetAll() {
        // Clears the match rules, then the collected properties, then forgets the runtime state
        // and record, and finally runs the inherited reset.
        clearRules();
        propertyMap.clear();
        runtimeState = null;
        session = null;
        reset();
    }

    public void start() {
        // start and stop delegate to the inherited markStarted and markEnded.
        markStarted();
    }

    public void stop() {
        markEnded();
    }

    public void setRuntimeState(TransactionContext2 context2) {
        this.runtimeState = context2;
    }

    public TransactionContext2 getRuntimeState() {
        return runtimeState;
    }

    public void clearRuntimeState() {
        this.runtimeState = null;
    }

    public void setSession(TransactionRecord record) {
        this.session = record;
    }

    public TransactionRecord getSession() {
        return session;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext getEumConfig() {
        // Returns the same EUM manager held in eumContext, seen through its EUMContext type.
        return eumContext;
    }

    /** Takes up the rules of the service again. */
    public void refresh() {
        reloadRules();
    }

    public void setFlags(boolean registered, boolean ready) {
        this.registered = registered;
        this.ready = ready;
    }

    public void setContext(TransactionContext3 context3) {
        setTimingInfo(context3);
    }

    /** The entry point data of the given type that this context keeps for its interceptors to fill in, made on first use. */
    public TransactionContext3 findContext(Class type) {
        // One instance per class, cached in entryPointData; the class needs an accessible
        // no-argument constructor. Any failure to build it is rethrown as IllegalArgumentException
        // carrying the class name. The map is a plain HashMap.
        TransactionContext3 data = entryPointData.get(type);
        if (data == null) {
            try {
                data = (TransactionContext3) type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
            entryPointData.put(type, data);
        }
        return data;
    }

    private final Map<Class, TransactionContext3> entryPointData = new HashMap<Class, TransactionContext3>();

    public void setIdentifier(String id) {
        setUniqueId(id);
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext getConfig() {
        return remoteContext;
    }

    public void setConfig(com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext remoteContext) {
        this.remoteContext = remoteContext;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** The error logger setup of the agent, or null before the error service started. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLoggerConfigurator getErrorLogger() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator configurator =
                agentContext.getErrorConfigurator();
        // Returns null when the agent context has no error configurator.
        return configurator == null ? null : configurator.getLoggerMonitor();
    }

    public boolean isErrorLogging() {
        return errorLogging;
    }

    public void setErrorLogging(boolean logging) {
        this.errorLogging = logging;
    }

    /** Ends the context: it is no longer active and its rules and state are dropped. */
    public void dispose() {
        // setActive(false) runs first so tracing is stopped before the rules and state are
        // cleared.
        setActive(false);
        resetAll();
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics getServiceEndpoint() {
        return serviceEndpoint;
    }

    public void setServiceEndpoint(com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics endpoint) {
        this.serviceEndpoint = endpoint;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics getDefaultEndpoint() {
        return serviceEndpoint;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics getServiceEndpointMetrics() {
        return serviceEndpoint;
    }

    /** How deep the calls of the transaction are nested now. */
    public int getStatus() {
        return getStackSize();
    }

    public com.fenvetra.ee.util.collections.PropertyMap getPropertyMap() {
        return propertyMap;
    }

    /** Whether asynchronous work of the transaction still runs. */
    public boolean hasPendingWork() {
        // False with no transaction record; otherwise asks the agent's async tracker how many
        // items are pending for that record.
        return transactionRecord != null && agentContext.getAsyncTracker().countPending(transactionRecord) > 0L;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public void setDetached(boolean detached) {
        this.attached = !detached;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Drops the match rules, to be given again by the service. */
    public void reloadRules() {
        clearRules();
    }

    public void addServletRule(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule matchRule,
                               String path, boolean matchRuleUrl,
                               com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData dad) {
        // The path is always appended to ruleValues, even when null, but it goes into excludedUrls
        // only when matchRuleUrl is set and the path is non-null. The request handler is replaced
        // by each call.
        addMatchPointRule(matchRule);
        ruleValues.add(path);
        if (matchRuleUrl && path != null) {
            excludedUrls.add(path);
        }
        this.requestHandler = dad;
    }

    public void addMatchPointRule(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule matchRule) {
        matchPointRules.add(matchRule);
    }

    public void clearRules() {
        // Clears all three rule lists together, so their contents stay in step after a reload.
        matchPointRules.clear();
        ruleValues.clear();
        excludedUrls.clear();
    }

    public List<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule> getMatchPointRules() {
        return matchPointRules;
    }

    private final List<String> ruleValues = new java.util.ArrayList<String>();

    public List<String> getServletRuleValues() {
        return ruleValues;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public List<String> getExcludedUrls() {
        return excludedUrls;
    }

    public void resetCache() {
        // Clears only the property map, leaving the rules and the runtime state in place.
        propertyMap.clear();
    }

    public void setCapturing(boolean capturing) {
        // Passes this context as the second argument to the inherited setCollecting.
        setCollecting(capturing, this);
    }

    public boolean isRecording() {
        return hasSnapshot();
    }

    public boolean shouldTrack() {
        return isTrackingEnabled();
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData getRequestHandler() {
        return requestHandler;
    }

    public void setRequestHandler(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData dad) {
        this.requestHandler = dad;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setDebug(boolean debug) {
        setDebugEnabled(debug);
    }

    public boolean isDebug() {
        return debugEnabled;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isHttpEnabled() {
        return httpEnabled;
    }

    public void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    /** The record the transaction registry keeps the transaction under, which carries its correlation. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 getCorrelation() {
        return transactionRecord;
    }

    public void setCorrelation(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 correlation) {
        this.transactionRecord = correlation;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 getContext2() {
        return transactionRecord;
    }

    public CrossAppBreadCrumb getBreadcrumb() {
        return breadCrumb;
    }

    public CrossAppBreadCrumb getBreadCrumb() {
        return breadCrumb;
    }

    public void setBreadCrumb(CrossAppBreadCrumb breadCrumb) {
        this.breadCrumb = breadCrumb;
    }

    /** The transaction that runs on the thread this context is of, or null until one starts. */
    public TransactionContext2 getRunContext() {
        return runtimeState;
    }

    public TransactionRecord getRecord() {
        return session;
    }

    public void releaseRecord() {
        this.session = null;
    }

    public void setEntryPointData(TransactionContext3 entryPoint) {
        setEntryPoint(entryPoint);
    }

    /** The entry a discovery named returns: its name no longer names the thread's next entry; the transaction it runs is ended by the caller. */
    public void exitContext() {
        nameHint = null;
    }

    public void restoreState(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContextState state) {
        // A null state clears the runtime state instead of failing.
        this.runtimeState = state == null ? null : state.getTransaction();
    }

    public boolean isPropagated() {
        return propagated;
    }

    public void setPropagated(boolean propagated) {
        this.propagated = propagated;
    }

    public void setPropagating(boolean propagating) {
        this.propagating = propagating;
    }

    /** The business transaction is not registered with the controller yet. */
    public boolean isDiscoveryPending() {
        // Both discovery checks give false when info is null.
        return info != null && !info.isValid();
    }

    public boolean isDiscoveryDisabled() {
        return info != null && !info.isInstrumented();
    }

    public boolean isIgnored() {
        return isDiscarded();
    }

    public boolean isExcluded() {
        // True when the transaction is suppressed or discarded.
        return isSuppressed() || isDiscarded();
    }

    public boolean isFlagged() {
        return flagged;
    }

    /** Started on this tier rather than called from another one. */
    public boolean isLocal() {
        // True when the caller chain is null or empty.
        return !hasCallerChain();
    }

    public boolean isCrossApp() {
        return breadCrumb != null;
    }

    public boolean isCorrelationDisabled() {
        // Compares by reference with the shared TransactionContext2.INSTANCE, not by equals.
        return transactionRecord == com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2.INSTANCE;
    }

    public boolean getCorrelationState() {
        return isTrackingEnabled();
    }

    public boolean hasEntryFlag() {
        return getEntryPoint() != null;
    }

    public boolean hasSessionFlag() {
        return getSessionKey() != null;
    }

    public boolean hasSegments() {
        // Calls getSegments twice, first for null and then for emptiness.
        return getSegments() != null && !getSegments().isEmpty();
    }

    public boolean hasCallerChain() {
        return exitCalls != null && !exitCalls.isEmpty();
    }

    public String getId() {
        return getRequestId();
    }

    public void setId(String id) {
        setRequestId(id);
    }

    public String getSessionId() {
        return getSessionKey();
    }

    public void setSessionId(String sessionId) {
        setSessionKey(sessionId);
    }

    public String getInstanceId() {
        // Decimal text of the generated instance id, also used as the snapshot sequence prefix.
        return String.valueOf(instanceNumber);
    }

    public TransactionNamingInfo getNamingInfo() {
        return getErrorInfo();
    }

    public void setNamingInfo(TransactionNamingInfo namingInfo) {
        setErrorInfo(namingInfo);
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public void setNameHint(String nameHint) {
        this.nameHint = nameHint;
    }

    public boolean isNamingComplete() {
        // True once a name hint is set; exitContext clears it again.
        return nameHint != null;
    }

    public boolean getSequentialMode() {
        return sequentialMode;
    }

    public void setParentContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext parentContext) {
        this.parentContext = parentContext;
    }

    public com.fenvetra.ee.agent.appagent.services.BusinessDataCollector getBusinessDataCollector() {
        return businessDataCollector;
    }

    /** The number the next exit call of the transaction is given. */
    public int getExitCallSequence() {
        return sequence.get();
    }

    /** The prefix of the snapshot sequence numbers of the transaction's exit calls. */
    public String getSequencePrefix() {
        return getInstanceId();
    }

    public String getSnapshotSequencePrefix() {
        return getSequencePrefix();
    }

    public boolean isCollecting() {
        return isCapturing();
    }

    public List getSplitComponents() {
        return exitCalls;
    }

    public List getCallStack() {
        return getCallerChain();
    }

    /** The call stack a snapshot reads: the class and method the transaction was entered by, and its caller chain. */
    public CallStackCollector getCallStackCollector() {
        // A new collector each call, built from the entry class and method names and the current
        // caller chain.
        return new CallStackCollector(className, methodName, getCallStack());
    }

    /** How long the transaction took: its response time once it ended, the time it has run so far before. */
    public long getDuration() {
        // A negative response time means the transaction has not ended yet. The callTracker field
        // is read directly, so this never creates a tracker; for example, with no tracker, a start
        // at 1000 and a current time of 1250, the result is 250.
        if (callTracker != null && callTracker.getMonitor().getResponseTime() >= 0) {
            return callTracker.getMonitor().getResponseTime();
        }
        return com.fenvetra.ee.util.Clock.now() - startTime;
    }

    public long getWaitTime() {
        // Both the wait and block times give 0 while no transaction node is current.
        TransactionNode root = getTransaction();
        return root == null ? 0L : root.getWaitTime();
    }

    public long getBlockTime() {
        TransactionNode root = getTransaction();
        return root == null ? 0L : root.getStallTime();
    }

    /** The time the transaction spent reading and writing sockets. */
    public long getIoTime() {
        // Only the instrumented read and write times are counted; time from unmatched socket I/O
        // is not included.
        return readTimeInstrumented + writeTimeInstrumented;
    }

    /** The garbage collection time of the virtual machine while the transaction ran. */
    public long getGcTime() {
        // For example, a collector total of 1200 when the context was built and 1500 now gives
        // 300.
        return totalGcTime() - gcTimeAtStart;
    }

    private static long totalGcTime() {
        long total = 0L;
        for (java.lang.management.GarbageCollectorMXBean collector : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) {
            long time = collector.getCollectionTime();
            // getCollectionTime returns -1 when a collector cannot report its time, so only
            // positive values are added.
            if (time > 0L) {
                total += time;
            }
        }
        return total;
    }
}
