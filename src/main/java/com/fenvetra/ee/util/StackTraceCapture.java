/*
 * A Throwable created only to hold the creating thread's stack, which the Throwable constructor
 * fills in.
 */
package com.fenvetra.ee.util;

/** Records the stack of the thread that creates it. */
public class StackTraceCapture extends Throwable {

    public StackTraceCapture() {
        super("stack capture");
    }
}
