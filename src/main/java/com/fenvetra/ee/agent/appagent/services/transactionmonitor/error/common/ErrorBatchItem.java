package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

/** An error event waiting for the controller to resolve its key, with the batch index it is counted under. */
final class ErrorBatchItem {
    final ApplicationDiagnosticData data;
    final int batchIndex;

    ErrorBatchItem(ApplicationDiagnosticData data, int batchIndex) {
        this.data = data;
        this.batchIndex = batchIndex;
    }
}
