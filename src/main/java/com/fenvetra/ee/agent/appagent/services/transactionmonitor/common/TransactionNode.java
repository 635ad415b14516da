/*
 * Holds the state of one exit call, or one node in a call tree of them, while it is timed and
 * reported. Its exit point type and name come from an owning interceptor, preferring `owner` and
 * falling back to `fallbackOwner`. The start time is taken when an owner-taking constructor runs.
 * It uses the precise clock only when that exit point type is enabled in
 * TransactionMonitorService4.exitPointEnabled, and `stopTimer` later measures with the same clock.
 * Two kinds of recorded timings accumulate through `recordFirst` and `recordSecond` and are read
 * back as wait, stall and run metrics. Child nodes and snapshot exit calls sit in lists created
 * lazily on their first add.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.matchrule.RootNodeName;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.Interceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.ConnectionInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionFactory;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionNode implements TransactionMetricsSource {
    /**
     * Takes precedence over `fallbackOwner` in `getExitPointType`, `getExitPointName` and
     * `toString`, and is the only owner `matchesKey` compares against.
     */
    private AbstractExitCallInterceptor2 owner;
    /**
     * `isRoot` compares the node's name against this value.
     */
    public static final String ROOT_NAME = RootNodeName.get();
    private String name;
    private String detail;
    
    // Exit call info
    private ExitCallInfo exitCallInfo;
    
    private long startTime;
    private boolean qualified;
    private boolean errorFlag;
    private boolean detached;
    private boolean root;
    
    private long elapsed;
    private ErrorInfo subtype;
    private int sequence;
    private ExitCallId context;
    private CallStackSample callStack;
    private String tag;
    /**
     * Stays -1 until `setCategory` is called.
     */
    private short category = -1;
    private String label;
    private boolean hidden = false;
    private boolean enabled = true;

    /**
     * True only when `initStartTime` chose the precise clock; `stopTimer` reads it so that the end
     * time comes from the same clock as `startTime`.
     */
    public boolean isTimed() {
        return timed;
    }

    private BackendDiscoveryRule snapshot = null;
    public BackendDiscoveryRule getSnapshot() {
        return snapshot;
    }

    /**
     * A non-null rule overwrites `enabled` with its discovery setting, while null leaves `enabled`
     * as it was. `setEnabled` called later can still override either result.
     */
    public void setSnapshot(BackendDiscoveryRule snapshot) {
        this.snapshot = snapshot;
        if (this.snapshot != null) {
            setEnabled(snapshot.isDiscoveryEnabled());
        }
    }

    private boolean finished;
    private String note;
    private long weight;

    /**
     * Never set to true on a node built with the no-argument constructor, because that constructor
     * skips `initStartTime`.
     */
    private boolean timed = false;
    /**
     * Null until the first `addExitCall`, so `getExitCalls` can return null; `hasExitCalls` checks
     * for that case.
     */
    private List<SnapshotExitCall> exitCalls = null;
    /**
     * Null until the first `addChild`, so callers of `getChildren` must handle null.
     */
    private List<TransactionNode> children = null;
    
    /**
     * Filled only by `recordFirst`; the matching `second*` fields are filled only by
     * `recordSecond`.
     */
    private long firstSum;
    private long secondSum;
    private long firstOtherSum;
    private long secondOtherSum;
    private int firstCount;
    private int secondCount;
    
    /**
     * Set on the first call to `getDisplayName` and never cleared.
     */
    private String cachedName;
    
    private Collection<ConnectionInfo> networkCalls;

    private String backendFQN;
    private String toComponentId;
    private List<SnapshotExitCall> nestedAsyncCalls;
    private boolean async;
    private boolean local;
    private boolean snapshotForced;
    private boolean registrationPending;
    private boolean deferred;

    // network timings of the call, as offsets and durations
    private long startOffset;
    private long endOffset;
    private long transferSize;
    private long setupDuration;
    private long receiveDuration;
    private long sendDuration;
    
    
    
    /**
     * `owner` is assigned before `initStartTime` runs, because `getExitPointType` reads it to
     * choose the clock.
     */
    public TransactionNode(AbstractExitCallInterceptor2 ownerName) {
        owner = ownerName;
        initStartTime();
    }

    /**
     * A null exit point type skips the array lookup and falls through to the ordinary clock.
     * Otherwise the enum's index selects the entry in `exitPointEnabled`, so that array must have
     * an entry for every exit point type.
     */
    private void initStartTime() {
        if ((getExitPointType() != null) && (TransactionMonitorService4.exitPointEnabled[EnumUtil.indexOf(getExitPointType())])) {
            startTime = AgentIdentity.preciseTime();
            timed = true;
            if (AgentFlags.controlFlag == 0) {
                return;
            }
        }
        startTime = AgentIdentity.currentTime();
    }

    /**
     * Leaves both owners null, `startTime` at 0 and `timed` false, so exit point lookups return
     * null.
     */
    public TransactionNode() {
        
    }

    /**
     * Consulted only when `owner` is null.
     */
    AbstractExitCallInterceptor fallbackOwner;
    public TransactionNode(AbstractExitCallInterceptor owner) {
        fallbackOwner = owner;
        initStartTime();
    }
    
    /**
     * Returns the live list, not a copy, or null if nothing was added yet.
     */
    public List<SnapshotExitCall> getExitCalls() {
        return exitCalls;
    }

    /**
     * The list is created with room for two, since a node usually holds few exit calls.
     */
    public void addExitCall(SnapshotExitCall exitCall) {
        if (null == exitCalls) {
            exitCalls = new ArrayList<SnapshotExitCall>(2);
        }
        exitCalls.add(exitCall);
    }

    public List<TransactionNode> getChildren() {
        return children;
    }

    public void addChild(TransactionNode child) {
        if (null == children) {
            children = new ArrayList<TransactionNode>(2);
        }
        children.add(child);
    }

    /**
     * Does nothing when no child was ever added; otherwise `List.remove` drops the first child
     * equal to the argument.
     */
    public void removeChild(TransactionNode child) {
        if (null != children) {
            children.remove(child);
        }
    }

    public boolean hasExitCalls() {
        return (null != exitCalls) && (exitCalls.size() > 0);
    }
    
    public String getName2() {
        return name;
    }
    
    /**
     * The name is computed once and cached. Calling `setName` or `setQualified` afterwards does
     * not change what this returns, and an unset name is cached as null.
     */
    public String getDisplayName() {
        if (cachedName == null) {
            if (qualified) {
                cachedName = String.format(strings[7], strings[6], name);
                if (AgentFlags.controlFlag != 0) {
                    cachedName = name;
                }
            } else {
                cachedName = name;
            }
        }
        return cachedName;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * `name` must be non-null, because `startsWith` on null throws a NullPointerException.
     */
    public void setName(String name) {
        int flag = AgentFlags.controlFlag;
        String displayName = name;
        while (displayName.startsWith("")) {
            displayName = displayName.substring("".length());
            if (flag != 0) {
                break;
            }
        }
        this.name = displayName;
    }

    /**
     * `elapsed` uses the units of whichever clock started the timer. For example, a precise start
     * of 1000 and a precise end of 4500 give 3500.
     */
    public void stopTimer() {
        if (isTimed()) {
            elapsed = AgentIdentity.preciseTime() - startTime;
            if (AgentFlags.controlFlag == 0) {
                return;
            }
        }
        elapsed = AgentIdentity.currentTime() - startTime;
    }

    
    /**
     * The cast keeps only the low 32 bits of `elapsed`.
     */
    public int getElapsed() {
        return (int) elapsed;
    }
    
    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    /**
     * Compares only `owner`, so a node built with a fallback owner never matches a non-null
     * interceptor this way.
     */
    public boolean matchesKey(Interceptor owner) {
        return CollectionEquality.areEqual(this.owner, owner);
    }
    
    public boolean isEqualTo(Object other) {
        return CollectionEquality.areEqual(this, other);
    }
    
    public boolean isError() {
        return errorFlag;
    }
    
    public void setError(boolean value) {
        errorFlag = value;
    }
    
    /**
     * `name` must be set before this is called; the node counts as root if its name equals
     * `ROOT_NAME` or if `setRoot(true)` was called.
     */
    public boolean isRoot() {
        return name.equals(ROOT_NAME) || root;
    }
    
    public void setRoot(boolean shouldBeOne) {
        root = shouldBeOne;
    }

    /**
     * Returns null when neither owner is set, as with the no-argument constructor.
     */
    public TransactionExitPointType getExitPointType()
    {
        return (owner != null)?owner.getExitPointType():(fallbackOwner != null)?fallbackOwner.getExitPointType():null;
    }

    public String getExitPointName()
    {
        return (owner != null)?owner.getExitPointName():(fallbackOwner != null)?fallbackOwner.getExitPointName():null;
    }
    
    /**
     * If the filter does not match the owner's exit point name, the name is replaced by the
     * display name of the exit point type. If there is also no type, the result is null.
     */
    public String getResolvedName() {
        String resolvedName = getExitPointName();
        if (!TransactionFilter.getInstance().matches(getExitPointType(),resolvedName)) {
            resolvedName = getExitPointType() != null ? EnumUtil.displayName(getExitPointType(), getExitPointType()) : null;
        }
        
        return resolvedName;
    }
    
    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean value) {
        detached = value;
    }

    @Override
    public String toString() {
        // When neither owner is set, the concatenation prints "null" in place of the short class
        // name.
        Class clazz = owner != null ? owner.getClass() : fallbackOwner != null ? fallbackOwner.getClass() : null;
        // Appends the identity hash so that two nodes with equal fields can still be told apart in
        // logs.
        return strings[1]
                + (clazz != null ? ClassNameUtil.getShortName(clazz) : null)
                + strings[3] + getExitPointType()
                + strings[4] + name + '\''
                + strings[2] + detail + '\'' + strings[0] + exitCallInfo + strings[5] + System.identityHashCode(this) + ']';
    }

    public void setSubtype(ErrorInfo value) {
        subtype = value;
    }

    public void setSequence(int sequence2) {
        sequence = sequence2;
    }
    
    public int getSequence() {
        return sequence;
    }

    public ErrorInfo getSubtype() {
        return subtype;
    }

    /**
     * True once any one of name, detail or exit call info has been set.
     */
    public boolean hasData() {
        return name != null || detail != null || exitCallInfo != null;
    }
    
    public void setDetail(String detailData) {
        detail = detailData;
    }
 
    public String getDetail() {
        return detail;
    }
    
    public void setContext(ExitCallId context2) {
        context = context2;
    }
    
    public ExitCallId getContext() {
        return context;
    }
    
    public void setCallStack(CallStackSample sample) {
        callStack = sample;
    }
    
    public CallStackSample getCallStack() {
        return callStack;
    }
    
    /**
     * Always false for this class.
     */
    public boolean isEligible() {
        return false;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        tag = value;
    }
    
    public short getCategory() {
        return category;
    }
    
    public void setCategory(short value) {
        category = value;
    }
    
    public void setLabel(String value) {
        this.label = value;
    }
    
    public String getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }
    public void setHidden(boolean value) {
        hidden = value;
    }
    
    public void setEnabled(boolean value) {
        enabled = value;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    public void setFinished(boolean value) {
        finished = value;
    }

    public String getNote() {
        return note;
    }
    
    public void setNote(String value) {
        note = value;
    }

    public long getWeight() {
        return weight;
    }

    /**
     * Ignores a null descriptor or a null key and keeps the previous weight, which starts at 0.
     */
    public void setWeightFrom(ExitPointDescriptor epd) {
        if (epd != null && epd.getKey() != null) {
            this.weight = epd.getKey().getValue();
        }
    }
    
    /**
     * Each call counts once. For example, calls with (10, 3) and then (20, 5) leave `firstSum` at
     * 30, `firstOtherSum` at 8 and `firstCount` at 2.
     */
    void recordFirst(long elapsed, long otherTime) {
        this.firstSum += elapsed;
        this.firstOtherSum += otherTime;
        this.firstCount += 1;
    }
    
    void recordSecond(long elapsed, long otherTime) {
        this.secondSum += elapsed;
        this.secondOtherSum += otherTime;
        this.secondCount += 1;
    }
    
    public int getFirstCount() {
        return this.firstCount;
    }
    
    public long getFirstSum() {
        return this.firstSum;
    }
    
    public long getFirstOtherSum() {
        return this.firstOtherSum;
    }
    
    public int getSecondCount() {
        return this.secondCount;
    }
    
    public long getSecondSum() {
        return this.secondSum;
    }
    
    public long getSecondOtherSum() {
        return this.secondOtherSum;
    }
    
    /** Counts bytes the node's socket read, and the time the reading took. */
    public void addBytesRead(long byteCount, long timing) {
        // `transferSize` is shared with `addBytesWritten`, so it holds bytes read and written
        // together, while the durations are kept apart.
        transferSize += byteCount;
        receiveDuration += timing;
    }

    /** Counts bytes the node's socket wrote, and the time the writing took. */
    public void addBytesWritten(long byteCount, long timing) {
        transferSize += byteCount;
        sendDuration += timing;
    }

    /**
     * True once either `recordFirst` or `recordSecond` has been called at least once.
     */
    public boolean hasCalls() {
        return (this.firstCount + this.secondCount) > 0;
    }

    // The thread measurements of the node: its waits are the first kind recorded, its stalls the second, and the
    // time it ran meanwhile the other time of both.
    public boolean hasThreadMetrics() {
        return hasCalls();
    }

    public long getWaitCount() {
        return firstCount;
    }

    public long getWaitTime() {
        return firstSum;
    }

    public long getStallCount() {
        return secondCount;
    }

    public long getStallTime() {
        return secondSum;
    }

    /**
     * Counts every recorded measurement of both kinds. For example, 2 waits and 3 stalls give a
     * run count of 5, and `getRunTime` adds both other-time sums.
     */
    public long getRunCount() {
        return firstCount + secondCount;
    }

    public long getRunTime() {
        return firstOtherSum + secondOtherSum;
    }
    
    public void setQualified(boolean value) {
        qualified = value;
    }
    
    public boolean isQualified() {
        return qualified;
    }
    
    public void setNetworkCalls(Collection<ConnectionInfo> connections) {
        this.networkCalls = connections;
    }
    /**
     * Returns an empty collection instead of null when none were set, so callers can iterate
     * without a null check.
     */
    public Collection<ConnectionInfo> getNetworkCalls() {
        if (networkCalls == null) {
            return CollectionFactory.emptyCollection();
        } 
        return networkCalls;
    }

    /** @return true when the call is timed in nanoseconds rather than milliseconds */
    public boolean reportsDetailedTime() {
        return isTimed();
    }

    /**
     * Calling this again recomputes `elapsed` from the same `startTime`, so the later end time
     * wins.
     */
    public void markEnd() {
        stopTimer();
    }

    public int getTimeTaken() {
        return getElapsed();
    }

    /**
     * Returns the same field as `getSequence`.
     */
    public int getSequenceCounter() {
        return sequence;
    }

    public String getBackendFQN() {
        return backendFQN;
    }

    public void setBackend(String backendFQN) {
        this.backendFQN = backendFQN;
    }

    /** @return true once the call has been given its backend */
    public boolean isResolved() {
        // Stays true after any non-null backend is set, since nothing in this class clears it.
        return backendFQN != null;
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public List<SnapshotExitCall> getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isSnapshotForced() {
        return snapshotForced;
    }

    public boolean isRegistrationPending() {
        return registrationPending;
    }

    public void setRegistrationPending(boolean registrationPending) {
        this.registrationPending = registrationPending;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public boolean isDeferred() {
        return deferred;
    }

    /**
     * Stays 0 until `setTransactionId` is called.
     */
    private long transactionId;

    /** The id of the business transaction the call was made in. */
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    private ActiveExitCall callContext;

    /** The exit call of the snapshot's call graph this call was made in. */
    public void setCallContext(ActiveExitCall callContext) {
        this.callContext = callContext;
    }

    public ActiveExitCall getCallContext() {
        return callContext;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public long getSetupDuration() {
        return setupDuration;
    }

    public long getReceiveDuration() {
        return receiveDuration;
    }

    public long getSendDuration() {
        return sendDuration;
    }

    /**
     * Built once, when the class is loaded, and read by `getDisplayName` and `toString`.
     */
    private static final String[] strings =  { xorToString("".toCharArray()),
        xorToString("".toCharArray()),
        xorToString("".toCharArray()),
        xorToString("".toCharArray()),
        xorToString("".toCharArray()),
        xorToString("".toCharArray()),
        xorToString("".toCharArray()),
        xorToString("".toCharArray()) };

    // The XOR key cycles through 23, 27, 28, 20 and 56 by position.
    private static String xorToString(char[] c) {
        // Each char is XORed in place, so the array passed in is overwritten. The result is
        // interned, so equal strings share one instance.
        int len;
        
        len = c.length;
        for (int i = 0; i < len; i++) {
            c[i] ^= (i % 5 == 0 ? 23 : (i % 5 == 1 ? 27 : (i % 5 == 2 ? 28 : (i % 5 == 3 ? 20 : 56))));
        }
        return new String(c).intern();
    }

}
