package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** A transaction the cache service watches by its correlation id: it ends the transaction once its time is up. */
class CacheEntry {

    final TransactionCacheService owner;
    final String prefix;
    final boolean b;
    final boolean c;
    final long d;

    CacheEntry(TransactionCacheService owner, String txPrefix, boolean isNew, boolean isAsync, long timestamp) {
        this.owner = owner;
        this.prefix = txPrefix;
        this.b = isNew;
        this.c = isAsync;
        this.d = timestamp;
    }

    public String toString() {
        return prefix + " " + b + " " + c + " " + d;
    }
}
