/*
 * Formats every trace hook as one text line on a shared writer: the agent and snapshot prefix,
 * then each argument's string form, separated by spaces. Output stays in the writer until
 * traceFinished or endRun flushes it, so an error's stack trace reaches the file together with the
 * lines before it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.io.PrintWriter;

/**
 * Writes each step of building a call graph as a line to a trace file, each line starting with the agent's and the
 * snapshot's names; the file is flushed at the end of each run.
 */
class FileCallStackSink implements CallStackSink {

    private final PrintWriter writer;
    private final String prefix;

    FileCallStackSink(PrintWriter writer, String agentName, String snapshotName) {
        this.writer = writer;
        // The prefix is built once, so each line only adds its own parts.
        this.prefix = agentName + ' ' + snapshotName + ' ';
    }

    private void line(Object... parts) {
        StringBuilder sb = new StringBuilder(prefix);
        for (Object part : parts) {
            // A null part appends as the text null. Each part is followed by a space, e.g. prefix
            // "a s " with parts x and 3 builds "a s x 3 ", and trim then drops the last space.
            sb.append(part).append(' ');
        }
        writer.println(sb.toString().trim());
    }

    public void traceStep(String step) {
        line(step);
    }

    public void traceSample(String label, CallStackSample sample) {
        line(label, sample);
    }

    public void traceRoot(StackTraceElement root, int rootIndex) {
        line(root, rootIndex);
    }

    public void traceFrame(String label, StackTraceElement frame) {
        line(label, frame);
    }

    public void traceMatch(int stackIndex, int frameCount) {
        line(stackIndex, frameCount);
    }

    public void traceCondition(String label, boolean value) {
        line(label, value);
    }

    public void traceElement(String label, CallElement element) {
        line(label, element);
    }

    public void traceChild(CallElement parent, CallElement child) {
        line(parent, child);
    }

    public void traceExitCall(CallElement element, SnapshotExitCall exitCall) {
        line(element, exitCall);
    }

    public void traceGraph(CallGraph graph, Snapshot.CpuTimeCapture cpuTimeCapture) {
        // The CPU time capture is written before the graph, the reverse of the parameter order.
        line(cpuTimeCapture, graph);
    }

    public void traceFinished() {
        writer.flush();
    }

    public void recordError(Throwable error) {
        line(error);
        // The stack trace follows on lines of its own, without the prefix.
        error.printStackTrace(writer);
    }

    public void endRun() {
        writer.flush();
    }
}
