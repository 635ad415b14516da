/*
 * Maps request GUIDs to transaction contexts, so a later lookup by the same GUID finds the running
 * transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The correlated transactions running on this tier, by the request GUID the calling tier gave them. */
public class TransactionTracker {

    /**
     * Weak keys let an entry vanish once nothing else holds its GUID string, and the synchronized
     * wrapper lets threads share the map.
     */
    private final Map<String, TransactionContext2> transactions =
            Collections.synchronizedMap(new WeakHashMap<String, TransactionContext2>());

    public void track(TransactionContext2 transaction, String requestGuid) {
        // A null GUID is never stored, and a repeated GUID replaces the earlier transaction.
        if (requestGuid != null) {
            transactions.put(requestGuid, transaction);
        }
    }

    public TransactionContext2 find(String requestGuid) {
        return requestGuid == null ? null : transactions.get(requestGuid);
    }
}
