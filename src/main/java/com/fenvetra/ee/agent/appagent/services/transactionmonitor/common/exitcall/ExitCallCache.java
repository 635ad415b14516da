/*
 * Wraps a BoundedCache that maps string keys to string arrays. It is sized from the context's
 * limit on unresolved calls, and an UnresolvedCallsListener holding the same cache is registered
 * with the context. Callers reach the cache through getCache as a ConcurrentKeyedMap.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

public class ExitCallCache {
    /**
     * The BoundedCache built in the constructor, exposed only through its ConcurrentKeyedMap type.
     */
    private final ConcurrentKeyedMap<String, String[]> cache;

    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("".toCharArray());
        decoded[1] = decode("".toCharArray());
        strings = decoded;
    }

    public ExitCallCache(AgentContext agentConfig) {
        // The size is read once here; any later change must come through the registered listener.
        int numCached = agentConfig.getMaxUnresolvedCalls();
        BoundedCache boundedCache = new BoundedCache<String, String[]>(numCached, strings[0], strings[1], agentConfig);
        // The listener holds the same instance that is stored in the field, so whatever it does
        // acts on the cache that getCache returns.
        agentConfig.addListener(new UnresolvedCallsListener(boundedCache));
        this.cache = boundedCache;
    }

    public ConcurrentKeyedMap<String, String[]> getCache() {
        return this.cache;
    }

    // Decodes the encoded string constants with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
