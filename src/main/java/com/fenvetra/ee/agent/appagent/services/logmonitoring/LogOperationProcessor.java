/*
 * Implemented by LogLinesProcessor; process may throw any exception to its caller.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * The work a scheduled log monitoring task does on each run.
 */
interface LogOperationProcessor {

    void process() throws Exception;
}
