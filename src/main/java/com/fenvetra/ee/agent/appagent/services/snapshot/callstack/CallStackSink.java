/*
 * Defines one hook per kind of step a call graph builder takes, plus hooks for an error and for
 * the end of a graph and of a run. Implementations either write each step out or drop it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Receives the steps a call graph builder takes, for tracing how a call graph was built from the samples.
 */
public interface CallStackSink {

    void traceStep(String step);

    void traceSample(String label, CallStackSample sample);

    void traceRoot(StackTraceElement root, int rootIndex);

    void traceFrame(String label, StackTraceElement frame);

    void traceMatch(int stackIndex, int frameCount);

    void traceCondition(String label, boolean value);

    void traceElement(String label, CallElement element);

    void traceChild(CallElement parent, CallElement child);

    void traceExitCall(CallElement element, SnapshotExitCall exitCall);

    void traceGraph(CallGraph graph, Snapshot.CpuTimeCapture cpuTimeCapture);

    void traceFinished();

    void recordError(Throwable error);

    void endRun();
}
