/*
 * Reports how many TransactionExitPointType constants exist.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class BackendTypes {
    public static int count() {
        return TransactionExitPointType.values().length;
    }
}
