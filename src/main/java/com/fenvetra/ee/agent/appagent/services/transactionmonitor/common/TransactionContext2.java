package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.LongCounter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TransactionContext2 implements TransactionKey, CorrelationContext, TransactionStats
{
    static LongCounter clock;
    public static final TransactionContext2 INSTANCE;
    private String name;
    private List<CallerChainEntry> exitCalls;
    private boolean async;
    private boolean tracked;
    private String groupName;
    private String entryPoint;
    private long startTime;
    private boolean sampled;
    private volatile AverageAsyncProcessingTimeCounter callStats;
    private volatile ExitStats exitStats;
    private String snapshotId;
    private final long uid;
    private int hashCache;
    private String displayNameCache;
    private boolean flagged;
    private WeakReference<SnapshotExitCall> snapshotExitCallRef;
    private AtomicCounter counter;
    private BusinessTransaction2 transactionInfo;
    private Set<AsyncTransactionConfig> asyncConfigs;
    private BoundedCounter timer;
    private static final String[] STRINGS;

    public TransactionContext2(final TransactionContext transaction, final boolean tracked, final boolean copyExitCalls, final String name) {
        this.uid = TransactionContext2.clock.next();
        this.hashCache = 0;
        this.displayNameCache = null;
        this.counter = new BoundedCounter(1);
        this.tracked = tracked;
        this.name = name;
        this.startTime = transaction.getStartTime();
        if (copyExitCalls) {
            final List exitCalls = new ArrayList(transaction.getCallerChain().size());
            final Iterator<CallerChainEntry> iterator = transaction.getCallerChain().iterator();
            while (iterator.hasNext()) {
                final CallerChainEntry callerChainEntry = iterator.next();
                final String entryName = callerChainEntry.getTierId();
                exitCalls.add(new CallerChainEntry(callerChainEntry.getComponentId(), entryName, callerChainEntry.getExitCallId(), callerChainEntry.getExitPointType(), callerChainEntry.getExitPointName()));
                if (AgentFlags.branchFlag != 0) {
                    break;
                }
            }
            this.exitCalls = exitCalls;
            if (AgentFlags.branchFlag != 0) {
                this.exitCalls = transaction.getCallerChain();
            }
        }
        else {
            this.exitCalls = transaction.getCallerChain();
        }
        this.groupName = transaction.getIdentifier();
        this.entryPoint = transaction.getEntryPointName();
        this.async = transaction.isAsyncTransaction();
        this.sampled = transaction.isSampled();
        this.transactionInfo = transaction.getBusinessTransaction();
        this.timer = transaction.getSequence();
    }

    public TransactionContext2() {
        this.uid = TransactionContext2.clock.next();
        this.hashCache = 0;
        this.displayNameCache = null;
        this.counter = new BoundedCounter(1);
    }

    private long guid;
    private String requestGuid;
    private String parentKey;
    private String componentPath;
    private String detailString;
    private com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext snapshotSettings;

    public long getGuid() {
        return this.guid;
    }

    public void setGuid(final long guid) {
        this.guid = guid;
    }

    public String getRequestGuid() {
        return this.requestGuid;
    }

    public void setRequestGuid(final String requestGuid) {
        this.requestGuid = requestGuid;
    }

    public String getParentKey() {
        return this.parentKey;
    }

    public void setParentKey(final String parentKey) {
        this.parentKey = parentKey;
    }

    public String getComponentPath() {
        return this.componentPath;
    }

    public void setComponentPath(final String componentPath) {
        this.componentPath = componentPath;
    }

    public String getDetailString() {
        return this.detailString;
    }

    public void setDetailString(final String detailString) {
        this.detailString = detailString;
    }

    public void setSnapshotSettings(final com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext snapshotSettings) {
        this.snapshotSettings = snapshotSettings;
    }

    public void setCallStats(final AverageAsyncProcessingTimeCounter callStats) {
        this.callStats = callStats;
    }

    public AverageAsyncProcessingTimeCounter getCallStats() {
        return this.callStats;
    }

    public ExitStats getExitStats() {
        return this.exitStats;
    }

    public void setExitStats(final ExitStats exitStats) {
        this.exitStats = exitStats;
    }

    public BusinessTransaction2 getTransactionInfo() {
        return this.transactionInfo;
    }

    public SnapshotExitCall getSnapshotExitCall() {
        if (this.snapshotExitCallRef != null) {
            return this.snapshotExitCallRef.get();
        }
        return null;
    }

    public void setSnapshotExitCall(final SnapshotExitCall referent) {
        this.snapshotExitCallRef = new WeakReference<SnapshotExitCall>(referent);
    }

    public String getSnapshotId() {
        return this.snapshotId;
    }

    public void setSnapshotId(final String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getDisplayName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
        this.hashCache = 0;
    }

    public List<CallerChainEntry> getComponents() {
        return this.exitCalls;
    }

    public void setExitCalls(final List<CallerChainEntry> exitCalls) {
        this.exitCalls = exitCalls;
        this.hashCache = 0;
    }

    public boolean isAsync() {
        return this.async;
    }

    public void setAsync(final boolean async) {
        this.async = async;
    }

    public String getIdentifier() {
        return this.groupName;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
        this.hashCache = 0;
    }

    public String getEntryPoint() {
        return this.entryPoint;
    }

    public void setEntryPoint(final String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    @Override
    public int hashCode() {
        final boolean flagSet = AgentFlags.branchFlag != 0;
        if (this.hashCache != 0) {
            return this.hashCache;
        }
        if (this.name != null) {
            this.hashCache = this.name.hashCode();
        }
        if (this.exitCalls != null && !this.exitCalls.isEmpty()) {
            final Iterator<CallerChainEntry> iterator = this.exitCalls.iterator();
            while (iterator.hasNext()) {
                this.hashCache = 31 * this.hashCache + iterator.next().hashCode();
                if (flagSet) {
                    break;
                }
            }
        }
        if (this.groupName != null) {
            this.hashCache = 31 * this.hashCache + this.groupName.hashCode();
        }
        return this.hashCache;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof TransactionContext2) {
            return this.uid == ((TransactionContext2)o).uid;
        }
        if (o instanceof SessionKey) {
            final SessionKey sessionKey = (SessionKey)o;
            return CollectionEquality.areEqual(this.name, sessionKey.getDisplayName()) && CollectionEquality.areEqual(this.exitCalls, sessionKey.getComponents()) && CollectionEquality.areEqual(this.groupName, sessionKey.getIdentifier());
        }
        return false;
    }

    public void afterLoad() {
    }

    public String getType() {
        if (this.exitCalls == null || this.exitCalls.isEmpty()) {
            return this.name;
        }
        if (this.displayNameCache == null) {
            this.displayNameCache = ExitCallCorrelator.asyncCorrelationHeader(this);
        }
        return this.displayNameCache;
    }

    public boolean isTracked() {
        return this.tracked;
    }

    public boolean isSampled() {
        return this.sampled;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(final boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public String toString() {
        final boolean flagSet = AgentFlags.branchFlag != 0;
        final StringBuilder sb = new StringBuilder();
        sb.append(TransactionContext2.STRINGS[8]).append(this.name).append("");
        sb.append(TransactionContext2.STRINGS[9]).append(this.startTime).append("");
        sb.append(TransactionContext2.STRINGS[1]);
        if (this.exitCalls != null) {
            for (int i = 0; i < this.exitCalls.size(); ++i) {
                final CallerChainEntry callerChainEntry = this.exitCalls.get(i);
                if (i > 0) {
                    sb.append(TransactionContext2.STRINGS[7]);
                }
                sb.append(callerChainEntry.toString());
                if (flagSet) {
                    break;
                }
            }
        }
        sb.append("");
        sb.append(TransactionContext2.STRINGS[5]).append(this.groupName).append(TransactionContext2.STRINGS[6]).append(this.async).append("");
        sb.append(TransactionContext2.STRINGS[2]).append(this.entryPoint).append("");
        sb.append(TransactionContext2.STRINGS[3]).append(this.tracked).append("");
        sb.append(TransactionContext2.STRINGS[0]).append(this.callStats).append("");
        sb.append(TransactionContext2.STRINGS[4]);
        return sb.toString();
    }

    public void adjustCounter(final int n) {
        this.counter.set(n);
    }

    public int getCounterCap() {
        return this.counter.getCap();
    }

    public int getCounterValue() {
        return this.counter.get();
    }

    public Set<AsyncTransactionConfig> getAsyncConfigs() {
        return this.asyncConfigs;
    }

    public void setAsyncConfigs(final Set<AsyncTransactionConfig> asyncConfigs) {
        this.asyncConfigs = asyncConfigs;
    }

    public boolean hasAsyncConfigs() {
        return this.asyncConfigs != null && this.asyncConfigs.size() > 0;
    }

    public boolean hasLastThreadOnTier() {
        return this.findAsyncConfig(AsyncTransactionConfigType.LAST_THREAD_ON_TIER) != null;
    }

    public boolean hasClassMethodDemarcation() {
        return this.findAsyncConfig(AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION) != null;
    }

    public AsyncTransactionConfig getLastThreadOnTier() {
        return this.findAsyncConfig(AsyncTransactionConfigType.LAST_THREAD_ON_TIER);
    }

    // Last-thread-on-tier configs only match when they belong to the current application component.
    private AsyncTransactionConfig findAsyncConfig(final AsyncTransactionConfigType asyncTransactionConfigType) {
        final boolean flagSet = AgentFlags.branchFlag != 0;
        AsyncTransactionConfig asyncTransactionConfig = null;
        if (this.asyncConfigs != null) {
            for (final AsyncTransactionConfig next : this.asyncConfigs) {
                if (next.getConfigType() == asyncTransactionConfigType && (asyncTransactionConfigType != AsyncTransactionConfigType.LAST_THREAD_ON_TIER || TransactionMonitorService4.getComponentId() == next.getApplicationComponentId() || flagSet)) {
                    asyncTransactionConfig = next;
                    break;
                }
            }
        }
        return asyncTransactionConfig;
    }

    public BoundedCounter getTimer() {
        return this.timer;
    }

    public void setTimer(final BoundedCounter timer) {
        this.timer = timer;
    }

    static {
        clock = new ClockSource(0L);
        INSTANCE = new TransactionContext2();
        STRINGS = decode(new String[] { "", "", "", "", "", "", "", "", "", "" });
    }

    // XOR-decodes the characters with a repeating five-character key.
    private static String decode(final char[] array) {
        final int length = array.length;
        int index = 0;
        while (length > index) {
            final char[] chars = array;
            final int position = index;
            char ch = chars[position];
            char key = 0;
            switch (index % 5) {
                case 0: {
                    key = '\u001b';
                    break;
                }
                case 1: {
                    key = '\u0016';
                    break;
                }
                case 2: {
                    key = 'i';
                    break;
                }
                case 3: {
                    key = '\u0007';
                    break;
                }
                default: {
                    key = '#';
                    break;
                }
            }
            chars[position] = (char)(ch ^ key);
            ++index;
        }
        return new String(array).intern();
    }

    private static String[] decode(final String[] array) {
        final String[] decoded = new String[array.length];
        int index = 0;
        while (decoded.length > index) {
            decoded[index] = decode(array[index].toCharArray());
            ++index;
        }
        return decoded;
    }
}
