/*
 * Fills bounded-cache entries keyed by component keys from ProcessCallStateRegistry. loadEntry
 * casts the key, acquires a SnapshotContext for it, logs a warning made of a fixed prefix plus the
 * key, and returns the context as the value type. Scheduling, timeout and maximum age are passed
 * to the BoundedCache superclass.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.spi.Scheduler;

class AgentProxyCache<K, V> extends BoundedCache<K, V> {
    private static final String warnPrefix;

    static {
        // Builds the warning prefix once at class load by XORing each character with a mask that
        // cycles through five values by index modulo 5.
        char[] buf = "".toCharArray();
        int idx = 0;

        int end;
        for (end = buf.length; idx < (end = end); ++idx) {
            char mask = 0;
            switch (idx % 5) {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 96;
            }

            buf[idx] = (char) (buf[idx] ^ mask);
        }

        warnPrefix = new String(buf).intern();
    }

    public AgentProxyCache(Scheduler scheduler, long timeoutMillis, long maxAgeMillis) {
        super(scheduler, timeoutMillis, maxAgeMillis);
    }

    @Override
    public V loadEntry(K key) {
        // A key that is not a ComponentKey makes this cast throw ClassCastException.
        com.appdynamics.ee.agent.proxy.SnapshotContext value = ProcessCallStateRegistry.acquire((ComponentKey) key);
        ProcessCallStateRegistry.log.warn(warnPrefix + key);
        // This is an unchecked cast, so V must be SnapshotContext or one of its supertypes.
        // Otherwise the failure appears later, where the caller uses the value.
        return (V) value;
    }
}
