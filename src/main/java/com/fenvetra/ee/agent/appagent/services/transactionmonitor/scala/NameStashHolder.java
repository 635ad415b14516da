/*
 * A thread-local map from key to name, each thread starting with its own empty HashMap of initial
 * capacity 4.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.util.HashMap;
import java.util.Map;

/** Per-thread storage for stashed and pending transaction names. */
final class NameStashHolder extends ThreadLocal<Map<Object, String>> {

    @Override
    protected Map<Object, String> initialValue() {
        return new HashMap<Object, String>(4);
    }
}
