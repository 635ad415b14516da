/*
 * Holds a transaction's entry frame and its raw frame list for a snapshot, both fixed at
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.List;

/**
 * The call stack of a transaction as its snapshot reads it: the frame the transaction entered by, named by the class
 * and method the transaction records, and the frames of its call stack (its caller chain).
 */
public class CallStackCollector {

    private final Frame entryFrame;
    private final List<?> frames;

    public CallStackCollector(String className, String methodName, List<?> frames) {
        // Class and method are joined with a dot, so "Foo" and "bar" give "Foo.bar"; a null class
        // gives a null signature whatever the method.
        this.entryFrame = new Frame(className == null ? null : className + '.' + methodName);
        // The list is kept by reference, and its element type is not checked.
        this.frames = frames;
    }

    public Frame getEntryFrame() {
        return entryFrame;
    }

    public List<?> getFrames() {
        return frames;
    }

    /** A method of the call stack, by its signature; none where the transaction recorded no class. */
    public static class Frame {

        private final String signature;

        Frame(String signature) {
            this.signature = signature;
        }

        public String getSignature() {
            return signature;
        }
    }
}
