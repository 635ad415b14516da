/*
 * Volatile, so a new limit written on one thread is seen by every reader.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/** Holds the entry limit that the object monitor's configuration sets (20 until a property changes it). */
public class TransactionContinuationInterceptor {
    public static volatile int maxEntries = 20;
}
