/*
 * Declares accessors over per-thread recorded data: the thread, a depth, removal of an exit call,
 * and a method taking a logger-package ErrorInfo and returning a transactionmonitor one.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/** The data a transaction records on the thread it runs on. */
public interface AbstractRecordableData {

    Thread getThread();

    void setThread(Thread thread);

    int getDepth2();

    SnapshotExitCall removeExitCallAt(boolean index);

    ErrorInfo getErrorInfo(com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorInfo errorInfo);
}
