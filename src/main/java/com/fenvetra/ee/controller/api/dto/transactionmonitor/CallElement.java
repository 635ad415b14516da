/*
 * Node of a call graph: one method call with its timing, child calls, exit calls, lock contention
 * and service endpoint ids. addChild gathers children in childrenListForDebug, and only flatten
 * copies them into the children array, so flatten must run after the last addChild for the array
 * to be complete. AsyncCallRegistry pools these elements and calls reset before handing one out
 * again, so reset must clear every field that holds graph state. Exit calls are kept in an array
 * that grows by one per add.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.logging.AgentLogger;
import java.util.ArrayList;
import java.util.List;

public class CallElement {
    private int lineNumber;
    /**
     * Snapshot of childrenListForDebug taken by flatten. It is null until then, and later addChild
     * calls do not update it.
     */
    private CallElement[] children;
    private boolean loop;
    private int loopCount;
    /**
     * The child passed to the most recent addChild; reset sets it back to null.
     */
    private CallElement lastChild;
    private long startTimeInMilliSecs;
    private long blockTime;
    private long waitTime;
    private long cpuTime;
    private String className;
    private String methodName;
    /**
     * Raw list that addBlockingInfo fills only with ContentionInfo. It stays null until the first
     * one is added.
     */
    private ArrayList lockList;
    private int timeSpentInMilliSec;
    private ResolvedCall resolvedCall;
    /**
     * Only setClosed sets this to true, and only reset sets it back to false.
     */
    private boolean closed;
    private SnapshotExitCall[] exitCalls;
    /**
     * Working list of children, created eagerly here and created again by reset.
     */
    private List<CallElement> childrenListForDebug = new ArrayList<CallElement>();
    private String[] names;
    /**
     * Created lazily by addServiceEndPointId, so it is null for an element that never received an
     * id.
     */
    private List<Long> serviceEndPointIds;
    private CallType type;
    private int numOfChildren;

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public CallElement[] getChildren() {
        return children;
    }

    public void setChildren(CallElement[] children) {
        this.children = children;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public CallElement getLastChild() {
        return lastChild;
    }

    public long getStartTimeInMilliSecs() {
        return startTimeInMilliSecs;
    }

    public void setStartTimeInMilliSecs(long startTimeInMilliSecs) {
        this.startTimeInMilliSecs = startTimeInMilliSecs;
    }

    public long getBlockTime() {
        return blockTime;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public ArrayList getLockList() {
        return lockList;
    }

    public int getTimeSpentInMilliSec() {
        return timeSpentInMilliSec;
    }

    public void setTimeSpentInMilliSec(int timeSpentInMilliSec) {
        this.timeSpentInMilliSec = timeSpentInMilliSec;
    }

    public void setResolvedCall(ResolvedCall resolvedCall) {
        this.resolvedCall = resolvedCall;
    }

    public boolean isClosed() {
        return closed;
    }

    public SnapshotExitCall[] getExitCalls() {
        return exitCalls;
    }

    public List<CallElement> getChildrenListForDebug() {
        return childrenListForDebug;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public List<Long> getServiceEndPointIds() {
        return serviceEndPointIds;
    }

    /**
     * Appends to the working list and records the child as lastChild, without touching the
     * children array. The null check recreates the list if it has been nulled.
     */
    public void addChild(CallElement child) {
        if (childrenListForDebug == null) {
            childrenListForDebug = new ArrayList<CallElement>();
        }
        childrenListForDebug.add(child);
        lastChild = child;
    }

    /** Turns the children added so far into the children array. */
    public void flatten() {
        // If the list is null, the previous array is kept. An empty list gives an empty array, not
        // null.
        if (childrenListForDebug != null) {
            // Copy sized to the list, so three added children give a new array of length 3 that
            // later adds do not change.
            children = childrenListForDebug.toArray(new CallElement[childrenListForDebug.size()]);
        }
    }

    /** Clears the state of an element for its reuse in another graph. */
    public void reset() {
        lineNumber = 0;
        children = null;
        loop = false;
        loopCount = 0;
        lastChild = null;
        startTimeInMilliSecs = 0L;
        blockTime = 0L;
        waitTime = 0L;
        cpuTime = 0L;
        className = null;
        methodName = null;
        lockList = null;
        timeSpentInMilliSec = 0;
        resolvedCall = null;
        closed = false;
        exitCalls = null;
        // A new list rather than clear(), so a list handed out earlier by getChildrenListForDebug
        // keeps its entries while this element is reused.
        childrenListForDebug = new ArrayList<CallElement>();
        names = null;
        serviceEndPointIds = null;
        type = null;
        numOfChildren = 0;
    }

    public void setClosed() {
        closed = true;
    }

    public void addExitCall(SnapshotExitCall exitCall) {
        // Grows the array by exactly one. With two calls present, n is 2: a new array of 3 gets
        // the old two copied in and the new call at index 2.
        int n = exitCalls == null ? 0 : exitCalls.length;
        SnapshotExitCall[] calls = new SnapshotExitCall[n + 1];
        if (n > 0) {
            System.arraycopy(exitCalls, 0, calls, 0, n);
        }
        calls[n] = exitCall;
        exitCalls = calls;
        // Links the exit call back to this element, so its owning element can be reached from the
        // exit call.
        exitCall.setCallElement(this);
    }

    public void addServiceEndPointId(long id) {
        if (serviceEndPointIds == null) {
            serviceEndPointIds = new ArrayList<Long>();
        }
        serviceEndPointIds.add(id);
    }

    public void addBlockingInfo(ContentionInfo info) {
        if (lockList == null) {
            lockList = new ArrayList<ContentionInfo>();
        }
        lockList.add(info);
    }

    public boolean hasContentionInfo() {
        // False both when no list exists yet and when the list is empty.
        return lockList != null && !lockList.isEmpty();
    }

    public void removeExitCall(SnapshotExitCall exitCall, AgentLogger logger) {
        // Nothing to remove when no exit call was ever added; the logger is not used in that case.
        if (exitCalls == null) {
            return;
        }
        for (int i = 0; i < exitCalls.length; i++) {
            // Matched by identity, not equals, and only the first match is removed.
            if (exitCalls[i] == exitCall) {
                SnapshotExitCall[] calls = new SnapshotExitCall[exitCalls.length - 1];
                System.arraycopy(exitCalls, 0, calls, 0, i);
                // Shifts the tail down by one. Removing index 1 of three keeps element 0, then
                // copies element 2 into slot 1 with length 2 - 1 = 1.
                System.arraycopy(exitCalls, i + 1, calls, i, calls.length - i);
                exitCalls = calls;
                // Builds the message string only when debug logging is on.
                if (logger.isDebugEnabled()) {
                    logger.debug("Removed exit call " + exitCall + " from " + className + "." + methodName);
                }
                return;
            }
        }
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setNumOfChildren(int numOfChildren) {
        this.numOfChildren = numOfChildren;
    }
}
