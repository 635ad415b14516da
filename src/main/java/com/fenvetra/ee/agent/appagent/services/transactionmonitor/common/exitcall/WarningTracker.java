/*
 * Keys are kept in a ConcurrentHashMap; shouldWarn stays true for a key until recordWarning has
 * stored it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers the warnings given, by key, so that each is given once. */
public class WarningTracker {

    private final Map<String, String> warnings = new ConcurrentHashMap<String, String>();

    public boolean shouldWarn(String key) {
        return !warnings.containsKey(key);
    }

    public void recordWarning(String key, String message, Throwable cause) {
        // ConcurrentHashMap rejects null values, hence String.valueOf for a missing message; with
        // a cause, the message, a colon and the cause are stored.
        warnings.put(key, cause == null ? String.valueOf(message) : message + ": " + cause);
    }
}
