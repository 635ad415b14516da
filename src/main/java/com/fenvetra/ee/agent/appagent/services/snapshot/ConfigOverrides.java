/*
 * The field initializers copy the current static snapshot limits when the object is built, and
 * restore writes every value back. A value set on this object in between replaces the captured
 * one.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.BoundedCounter;

/**
 * The snapshot limits as they were when development mode lifted them; a limit the configuration changes meanwhile
 * is set here, and {@link #restore()} puts them all back.
 */
class ConfigOverrides {

    int maxCallStacks = SnapshotService4.maxCallStacks;
    int callStackBuffer = SnapshotService4.callStackBuffer.getValue();
    int exitCallBuffer = SnapshotService4.exitCallBuffer.getValue();
    int pendingBuffer = SnapshotService4.pendingBuffer.getValue();
    int stackDepth = SnapshotService4.stackDepth;
    int maxExitCalls = SnapshotService4.maxExitCalls;
    int maxSnapshots = SnapshotService4.maxSnapshots;
    int exitCallTime = SnapshotConfig2.exitCallTime;
    int spanLimit = SnapshotService4.spanLimit;
    int spanWindow = SnapshotService4.spanWindow;
    int spanMax = SnapshotService4.spanMax;
    int spanTimeout = SnapshotService4.spanTimeout;
    /**
     * Final and private, so restore always puts back the trace flag captured at construction.
     */
    private final boolean traceEnabled = SnapshotService4.traceEnabled;

    void restore() {
        SnapshotService4.maxCallStacks = maxCallStacks;
        // callStackBuffer and pendingBuffer get new counter objects, whereas exitCallBuffer is set
        // in place; code still holding the old counter object of either of the first two does not
        // see the restored value.
        SnapshotService4.callStackBuffer = new BoundedCounter(callStackBuffer);
        SnapshotService4.exitCallBuffer.setValue(exitCallBuffer);
        SnapshotService4.pendingBuffer = new BoundedCounter(pendingBuffer);
        SnapshotService4.stackDepth = stackDepth;
        SnapshotService4.maxExitCalls = maxExitCalls;
        SnapshotService4.maxSnapshots = maxSnapshots;
        SnapshotConfig2.exitCallTime = exitCallTime;
        SnapshotService4.spanLimit = spanLimit;
        SnapshotService4.spanWindow = spanWindow;
        SnapshotService4.spanMax = spanMax;
        SnapshotService4.spanTimeout = spanTimeout;
        SnapshotService4.traceEnabled = traceEnabled;
    }
}
