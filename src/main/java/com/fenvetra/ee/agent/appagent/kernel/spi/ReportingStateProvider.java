/*
 * Single yes-or-no query a reporter checks before it sends.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Tells whether a reporter can send to the controller yet.
 */
public interface ReportingStateProvider {

    boolean isReadyToReport();
}
