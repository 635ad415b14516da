/*
 * Declares what a snapshot service offers the rest of the agent, on top of the kernel-listener,
 * managed-service and SnapshotService2 contracts. Most calls take one transaction's
 * TransactionContext and attach data to its snapshot: call stacks, hotspot trackers, exit points,
 * exit calls, durations and start times. Others switch collection on or off, report counts, and
 * add or remove SnapshotConfig policies. The rest hand out the call stack filter and a
 * HotspotSnapshotService, the type CallGraphProcessor uses to build call graphs.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.commonservices.ManagedService;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public interface SnapshotService extends KernelListener, ManagedService, SnapshotService2 {
   void attachCallStack(TransactionContext context, RootNodeKey rootNode);

   void startSnapshot(TransactionContext context, TransactionRecord record, RootNodeKey rootNode);

   void endSnapshot(TransactionContext context);

   void recordDuration(TransactionContext context, long duration);

   /**
    * Besides the transaction record and configuration channel, this takes a thread, a name, an int
    * id, a flag, a timestamp and a count; the two ints and the two trailing numbers are easy to
    * swap, so keep the declared order.
    */
   void captureSnapshot(TransactionContext context, TransactionRecord record, IConfigurationChannel channel, Thread thread, String name, int id, boolean enabled, long timestamp, int count);

   void registerCallType(String name, CallType callType);

   /**
    * Marked deprecated, so new callers should not depend on it.
    */
   @Deprecated
   boolean isEnabledFor(String name);

   boolean isActive();

   void addExitPoint(TransactionContext context, TransactionExitPointType exitPointType, TransactionNode node);

   void addExitCall(TransactionContext context, SnapshotExitCall exitCall, TransactionExitPointType exitPointType, TransactionNode node);

   void recordExitCall(TransactionContext context, SnapshotExitCall exitCall);

   void flagForSnapshot(TransactionContext context);

   void completeSnapshot(TransactionContext context);

   boolean shouldSnapshot(TransactionContext context);

   void setEnabled(boolean enabled);

   void attachHotspots(TransactionContext context, HotspotCallTracker tracker);

   int getSnapshotCount();

   int getPendingCount();

   int getMaxSnapshots();

   boolean isRunning();

   /**
    * The exit-call map is keyed by strings at two levels, with a SnapshotExitCall at the inner
    * level.
    */
   void attachExitCalls(TransactionContext context, Map<String, Map<String, SnapshotExitCall>> exitCalls);

   void flush();

   void setCollecting(boolean collecting);

   CallStackFilter getCallStackManager();

   HotspotSnapshotService getHotspotManager();

   void reset();

   void discard(TransactionContext context);

   /**
    * Returns a SnapshotDecision for the context, the same type a SnapshotConfig such as
    * TimedSnapshotPolicy produces from resolveSnapshot.
    */
   SnapshotDecision getState(TransactionContext context);

   void restoreProcessData(ProcessSnapshotData data);

   void setStartTime(TransactionContext context, long startTime);

   /**
    * Policies are SnapshotConfig instances; TimedSnapshotPolicy is one, and removePolicy takes the
    * same type.
    */
   void addPolicy(SnapshotConfig policy);

   void removePolicy(SnapshotConfig policy);

   boolean isExpired(long time);

   /**
    * Like addExitCall, but it takes a count with the exit call instead of an exit point type and a
    * node.
    */
   void addExitCallWithCount(TransactionContext context, SnapshotExitCall exitCall, int count);
}
