/*
 * Counts the exit-point kinds, 17 at present, by asking the enum itself, so the count follows any
 * change to it.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class TransactionExitPointTypes {
    public static int count() {
        return TransactionExitPointType.values().length;
    }
}
