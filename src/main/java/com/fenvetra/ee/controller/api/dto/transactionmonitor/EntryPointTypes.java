/*
 * Counts and lists all TransactionEntryPointType constants.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.Arrays;
import java.util.List;

public class EntryPointTypes {
    public static int count() {
        return TransactionEntryPointType.values().length;
    }

    public static List<TransactionEntryPointType> getAll() {
        // Fixed-size list over a fresh values() copy, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(TransactionEntryPointType.values());
    }
}
