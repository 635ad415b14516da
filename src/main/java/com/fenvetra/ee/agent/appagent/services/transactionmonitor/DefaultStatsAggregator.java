package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds up the calls the statistics reporter records, one bucket per target, name, parent and detail; the caller
 * serialises access. {@link #getBuckets} hands the buckets over and starts a new period.
 */
class DefaultStatsAggregator implements TransactionStore {

    private Map<String, TransactionStatsBucket> buckets = new HashMap<String, TransactionStatsBucket>();

    public void record(String toComponentId, String name, String parentName, int count, int timeTakenMs,
                       int maxTimeMs, int minTimeMs, String detail) {
        String key = toComponentId + '\u0000' + name + '\u0000' + parentName + '\u0000' + detail;
        TransactionStatsBucket bucket = buckets.get(key);
        if (bucket == null) {
            bucket = new TransactionStatsBucket(toComponentId, name, parentName, detail);
            buckets.put(key, bucket);
        }
        bucket.add(count, timeTakenMs, maxTimeMs, minTimeMs);
    }

    public Map<String, TransactionStatsBucket> getBuckets() {
        Map<String, TransactionStatsBucket> taken = buckets;
        buckets = new HashMap<String, TransactionStatsBucket>();
        return taken;
    }
}
