/*
 * Stores named values in a ConcurrentHashMap, so threads can set and read them at the same time
 * without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Named values an interceptor records on a running transaction. */
public class TransactionAttributes {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /** Records the value under the name; a null value removes it. */
    public void setAttribute(String name, Object value) {
        // ConcurrentHashMap rejects null values, so a null is turned into a removal. A null name
        // still throws NullPointerException here and in getAttribute.
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public Object getAttribute(String name) {
        return values.get(name);
    }
}
