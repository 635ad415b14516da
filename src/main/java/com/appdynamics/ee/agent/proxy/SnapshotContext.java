/*
 * Holds per-request snapshot state for a proxied transaction: the snapshot decision, timing,
 * activity and flag markers, and the last BTInfoResponse built for it. buildBtInfoResponse adds
 * any process call graph request from ProxyAgentBase before building, then keeps the result.
 * attachCallGraph creates a TransactionSnapshot through createSnapshot according to the current
 * decision. It then fills in the call graph, time, a detail entry and properties, stores the call
 * graph through TransactionMonitorService4 and marks the snapshot as taken. Static package-level
 * readers expose the enabled, taken and report-requested flags.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.ProcessCallGraphRequest;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotDecision;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGraphElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.EnumUtil;

public class SnapshotContext {
    /**
     * Starts as SnapshotDecision.DEFAULT. If setPolicy passes null, createSnapshot logs an error
     * and returns null.
     */
    private SnapshotDecision policy;
    private boolean snapshotEnabled;
    private long startTime;
    private boolean reportRequested;
    private boolean active;
    private long timeSpent;
    private boolean snapshotTaken;
    private boolean flagged;
    private long lastSeenTime;
    /**
     * Set only by buildBtInfoResponse. createSnapshot reads its request and message ids when the
     * decision is null, so that path needs a response built first.
     */
    private BTInfoResponse btInfoResponse;
    /**
     * True when assertions are disabled for ProcessCallStateRegistry, so the empty-name checks in
     * attachCallGraph run only when assertions are enabled for that class.
     */
    static final boolean assertionsDisabled;
    private static final String[] decodedStrings;

    // Decodes the obfuscated property keys and log message parts one by one.
    static {
        // Runs six passes, each XORing the characters with a mask cycling by index modulo 5. State
        // -1 fills index 0, states 0 to 3 fill indices 1 to 4, and state 4 fills index 5 and
        // stops.
        int targetIndex = 0;
        int state = -1;
        boolean done = false;
        String src = "";
        String[] strings = new String[6];

        do {
            int mask;
            char[] buf = src.toCharArray();
            int idx = 0;
            for (int end = buf.length; idx < (end = end); ++idx) {
                mask = 0;
                switch (idx % 5) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    default:
                        mask = 85;
                        break;
                }

                buf[idx] = (char) (buf[idx] ^ mask);
            }

            String decoded = new String(buf).intern();
            switch (state) {
                case 0:
                    strings[targetIndex] = decoded;
                    targetIndex = 2;
                    src = "";
                    state = 1;
                    break;
                case 1:
                    strings[targetIndex] = decoded;
                    targetIndex = 3;
                    src = "";
                    state = 2;
                    break;
                case 2:
                    strings[targetIndex] = decoded;
                    targetIndex = 4;
                    src = "";
                    state = 3;
                    break;
                case 3:
                    strings[targetIndex] = decoded;
                    targetIndex = 5;
                    src = "";
                    state = 4;
                    break;
                case 4:
                    strings[targetIndex] = decoded;
                    done = true;
                    break;
                default:
                    strings[targetIndex] = decoded;
                    targetIndex = 1;
                    src = "";
                    state = 0;
            }
        } while (!done);

        decodedStrings = strings;
        assertionsDisabled = !ProcessCallStateRegistry.class.desiredAssertionStatus();
    }

    public SnapshotContext() {
        // With this default, createSnapshot meets a null decision only after setPolicy(null).
        this.policy = SnapshotDecision.DEFAULT;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getTimeSpent() {
        return this.timeSpent;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public BTInfoResponse getBtInfoResponse() {
        return this.btInfoResponse;
    }

    /**
     * The call graph request is added only when one is present. The built response replaces any
     * earlier one and is what createSnapshot later reads.
     */
    public BTInfoResponse buildBtInfoResponse(BTInfoResponse.Builder builder) {
        ProcessCallGraphRequest callGraphReq = ProxyAgentBase.getInstance().getCallGraphRequest();
        if (callGraphReq != null) {
            builder.setProcessCallGraphReq(callGraphReq);
        }

        this.btInfoResponse = builder.build();
        return this.btInfoResponse;
    }

    /**
     * isReportRequested reads the flag set here.
     */
    public void setStartTimeAndReport(long startTime, boolean reportRequested) {
        this.startTime = startTime;
        this.reportRequested = reportRequested;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public long getLastSeenTime() {
        return this.lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public void setPolicy(SnapshotDecision policy) {
        this.policy = policy;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }

    /**
     * Returns with nothing changed when createSnapshot gives null because the decision is null or
     * disabled. In that case snapshotTaken stays false.
     */
    public void attachCallGraph(final TransactionContext2 txContext, CallGraph callGraph, SnapshotRequest snapshotRequest, String message, String threadName, String groupName, CallGraphElement callGraphElement, int snapshotDuration) {
        TransactionSnapshot snapshot = this.createSnapshot(txContext, snapshotRequest);
        if (snapshot == null) {
            return;
        }

        snapshot.setCallGraph(callGraph);
        // Uses the root's time when a call graph with a root is present, and otherwise falls back
        // to snapshotDuration. Example: a null call graph with snapshotDuration 250 sets 250.
        snapshot.setTimeSpent(callGraph != null && callGraph.getRoot() != null ? callGraph.getRoot().getTimeSpentInMilliSec() : snapshotDuration);
        TransactionMonitor.markTransactionSnapshot(txContext);
        snapshot.getDetails().getEntries().add(callGraphElement);
        // The message is stored as given. The thread and group names below are stored only when
        // non-null, and with assertions enabled an empty name throws AssertionError.
        snapshot.putProperty(decodedStrings[4], message);
        if (threadName != null) {
            if (!assertionsDisabled && threadName.isEmpty()) {
                throw new AssertionError();
            }
            snapshot.putProperty(decodedStrings[3], threadName);
        }

        if (groupName != null) {
            if (!assertionsDisabled && groupName.isEmpty()) {
                throw new AssertionError();
            }
            snapshot.putProperty(decodedStrings[5], groupName);
        }

        // The call graph is stored only after all properties are set. snapshotTaken is set last
        // and only on this full path.
        TransactionMonitorService4.getInstance().storeCallGraph(txContext);
        this.snapshotTaken = true;
    }

    private TransactionSnapshot createSnapshot(TransactionContext2 txContext, SnapshotRequest snapshotRequest) {
        // Has three outcomes. A null decision logs an error with the response's request and
        // message ids and returns null. An enabled decision builds a snapshot, attaches it to the
        // transaction and copies the extended flag and duration. A disabled decision logs at debug
        // level and returns null.
        if (this.policy == null) {
            ProcessCallStateRegistry.log.error(decodedStrings[2] + this.btInfoResponse.getRequestID() + decodedStrings[1] + this.btInfoResponse.getMessageID());
            return null;
        } else if (this.policy.isEnabled()) {
            TransactionSnapshot context = new TransactionSnapshot(txContext, resolvePolicyName(this.policy), this.policy.getMode(), ProcessCallStateRegistry.getSnapshotService(), snapshotRequest);
            // The snapshot is attached to the transaction before its extended flag and duration
            // are set.
            txContext.setSnapshot(context);
            context.setExtended(this.policy.isExtended());
            context.setDuration(this.policy.getDuration());
            return context;
        } else {
            if (ProcessCallStateRegistry.log.isDebugEnabled()) {
                ProcessCallStateRegistry.log.debug(decodedStrings[0]);
            }

            return null;
        }
    }

    private static String resolvePolicyName(SnapshotDecision policy) {
        // Continuing decisions are named after SnapshotPolicy.CONTINUING whatever their own policy
        // type is. All other decisions use the name of their own policy type.
        return SnapshotDecisions.isContinuing(policy) ? EnumUtil.nameOf(SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING) : EnumUtil.nameOf(policy.getPolicyType(), policy.getPolicyType());
    }

    /**
     * These static readers take the context as an argument and give package code read access to
     * fields that have no public getter.
     */
    static boolean isSnapshotEnabled(SnapshotContext snapshotContext) {
        return snapshotContext.snapshotEnabled;
    }

    static boolean isSnapshotTaken(SnapshotContext snapshotContext) {
        return snapshotContext.snapshotTaken;
    }

    static boolean isReportRequested(SnapshotContext snapshotContext) {
        return snapshotContext.reportRequested;
    }
}
