/*
 * Lifecycle of error detection settings: start and stop bracket its use, and each transaction's
 * start and end are handed to it as an ErrorInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Holds the error detection settings and applies them as transactions start and end. */
public interface ErrorSettingsProvider {

    void start();

    void stop();

    void handleTransactionStart(ErrorInfo transaction);

    void handleTransactionEnd(ErrorInfo transaction);
}
