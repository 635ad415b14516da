/*
 * A do-nothing sink shared as a single instance. It has no state, so one object serves every
 * builder, and a builder given it pays only for empty calls. Errors passed in are dropped as well,
 * so nothing of a failed build is kept.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The sink used when call graph building is not traced: it drops every step.
 */
final class NullSink implements CallStackSink {

    /**
     * The constructor is private, so this is the only instance.
     */
    static final NullSink INSTANCE = new NullSink();

    private NullSink() {
    }

    public void traceStep(String step) {
    }

    public void traceSample(String label, CallStackSample sample) {
    }

    public void traceRoot(StackTraceElement root, int rootIndex) {
    }

    public void traceFrame(String label, StackTraceElement frame) {
    }

    public void traceMatch(int stackIndex, int frameCount) {
    }

    public void traceCondition(String label, boolean value) {
    }

    public void traceElement(String label, CallElement element) {
    }

    public void traceChild(CallElement parent, CallElement child) {
    }

    public void traceExitCall(CallElement element, SnapshotExitCall exitCall) {
    }

    public void traceGraph(CallGraph graph, Snapshot.CpuTimeCapture cpuTimeCapture) {
    }

    public void traceFinished() {
    }

    public void recordError(Throwable error) {
    }

    public void endRun() {
    }
}
