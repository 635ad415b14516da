/*
 * An exit call needs a sample only when it has recorded errors.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ExitCalls {
    public static boolean requiresSample(SnapshotExitCall call) {
        return call.getErrorCount() > 0;
    }
}
