/*
 * Folds each snapshot along the cause chain into one int, using the usual multiply-by-31 hash that
 * starts at 17. Each snapshot adds its class name's hash and then each frame's hash in order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ErrorSnapshot;

/**
 * Computes the id of an error from its type and where it was thrown, along the cause chain; the messages are left
 * out, so the same failure at the same place gets the same id.
 */
final class ErrorIdCalculator {

    private ErrorIdCalculator() {
    }

    static int calculate(ErrorSnapshot snapshot) {
        int id = 17;
        for (ErrorSnapshot s = snapshot; s != null; s = s.getCause()) {
            id = 31 * id + s.getClassName().hashCode();
            StackTraceElement[] frames = s.getStackTrace();
            // A snapshot with a null frame array adds only its class name.
            if (frames != null) {
                for (StackTraceElement frame : frames) {
                    // A null frame counts as 0 but still shifts the hash, and frame order matters.
                    // Overflow simply wraps, as int arithmetic does.
                    id = 31 * id + (frame == null ? 0 : frame.hashCode());
                }
            }
        }
        return id;
    }
}
