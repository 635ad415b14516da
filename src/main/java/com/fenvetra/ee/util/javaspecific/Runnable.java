package com.fenvetra.ee.util.javaspecific;

/** A task the agent runs on one of its schedulers. */
public interface Runnable extends java.lang.Runnable {
}
