/*
 * Each collect replaces the report whole; getReport gives the last one, or an empty string before
 * the first collect.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import java.util.Map;

/**
 * Collects the state of the threads of the JVM, and gives the last collected states as a report, one thread a line.
 */
class DiagnosticsCollector {

    private volatile String report = "";

    void collect() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            builder.append(thread.getName()).append(' ').append(thread.getState());
            // Only the top frame is written, and a thread with an empty stack gets no " at" part.
            if (stack.length > 0) {
                builder.append(" at ").append(stack[0]);
            }
            builder.append('\n');
        }
        // A single volatile write of the finished string, so a reader never sees a half-built
        // report.
        report = builder.toString();
    }

    String getReport() {
        return report;
    }
}
