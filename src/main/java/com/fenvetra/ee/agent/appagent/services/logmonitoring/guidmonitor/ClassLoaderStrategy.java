/*
 * StrategyIndexMap maps each constant to a switch case; only the context loader has a case of its
 * own.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * Which class loader the GUID monitor loads the configured context tracker class with: the calling thread's
 * context class loader, or the loader of the tracked object's class.
 */
public enum ClassLoaderStrategy {
    CONTEXT_CLASSLOADER,
    OBJECT_CLASSLOADER
}
