/*
 * Each write opens the thread's file in append mode, writes one entry and closes it, so earlier
 * content is kept and no file stays open between writes.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends one thread's state changes and stacks to a file of its own in the thread monitor's folder, named after
 * the thread (characters other than letters, digits, dot, dash and underscore become underscores).
 */
class ThreadStateLogger {

    private final File file;

    ThreadStateLogger(String threadName, String outputPath) {
        // Example: thread "pool-1 thread#2" writes to "pool-1_thread_2.log"; names that differ
        // only in replaced characters share a file.
        this.file = new File(outputPath, threadName.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
    }

    void logTransition(Thread.State from, Thread.State to) {
        write(System.currentTimeMillis() + " " + from + " -> " + to);
    }

    void logThread(Thread thread) {
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis()).append(' ').append(thread.getName()).append(' ').append(thread.getState());
        // Each frame goes on its own tab-indented "at" line under the header; a thread with no
        // frames gets the header only.
        for (StackTraceElement frame : thread.getStackTrace()) {
            sb.append("\n\tat ").append(frame);
        }
        write(sb.toString());
    }

    /**
     * Synchronized, so two entries from this instance never interleave.
     */
    private synchronized void write(String text) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(file, true));
            out.println(text);
        } catch (IOException e) {
            // The monitor keeps running without this thread's log
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
