/*
 * Copies a raw map's entries into the transaction's collected data as strings, skipping null keys
 * or values; a null map throws NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

import java.util.Map;

/** Puts a map of values handed to a transaction among the values collected for it. */
public class DataMapProcessor {

    public void process(TransactionContext2 transaction, Map dataMap) {
        for (Object entry : dataMap.entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            if (pair.getKey() != null && pair.getValue() != null) {
                // Distinct keys such as 1 and "1" merge here, and the one iterated last wins.
                transaction.getCollectedData().put(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
            }
        }
    }
}
