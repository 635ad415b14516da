/*
 * Declares collectDump, the single call that asks for one dump.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * Takes thread dumps on request and writes each to a file of its own.
 */
public interface LogMonitor2 {

    void collectDump();
}
