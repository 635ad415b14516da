/*
 * Prunes, from each inner map, the exit calls that fall below both thresholds, using
 * TransactionDataCollector.isBelowThresholds as the test.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExitCallFilter {

    public static ArrayList<String> collectExitCallKeys(Map<String, Map<String, SnapshotExitCall>> exitCalls) {
        return null;
    }

    public static void removeFastCalls(Map<String, Map<String, SnapshotExitCall>> exitCalls, List<String> slowExitCallKeys) {
        for (final Map<String, SnapshotExitCall> callsSubList : exitCalls.values()) {
            // Removal goes through the iterator so the inner map can change during traversal;
            // outer map entries remain even if their inner map ends up empty.
            for (final Iterator<SnapshotExitCall> iterator = callsSubList.values().iterator(); iterator.hasNext(); ) {
                if (TransactionDataCollector.isBelowThresholds(iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }
}
