/*
 * Keeps a process-wide map from exit-point objects to their resolved names, so a name stored once
 * can be looked up later through the same object. Keys are compared by identity, so two equal but
 * distinct objects get separate entries. Both static accessors share this one map. When debug
 * logging is enabled, each accessor first builds a trace message with the key's class, its
 * identity hash and the whole map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.EnumSet;

/**
 * An exit call name cache.
 */
public class ExitCallNameCache {
    private static final String[] STRINGS = {decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    /**
     * Because of IDENTITY_COMPARISONS, a lookup finds a name only when it is given the very
     * instance that was passed to setName, not an equal copy.
     */
    private static ClassStringMap<Object, String> nameCache = new CacheBuilder().withOptions(EnumSet.of(
            ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).withName(decode(prepare(""))).withCategory(decode(prepare(""))).build();

    static Logger logger = Logger.getLogger(decode(prepare("")));

    public static String getName(Object exitPoint) {
        if (logger.isDebugEnabled()) {
            // With debug logging on, a null exitPoint fails here on getClass before the map is
            // ever consulted.
            logger.trace( STRINGS[3]
                    + exitPoint.getClass() + "" + System.identityHashCode(exitPoint) + STRINGS[0] + nameCache);
        }
        return nameCache.get(exitPoint);
    }

    public static void setName(Object exitPoint, String name) {
        if (logger.isDebugEnabled()) {
            // The trace message also prints the whole map, so its length grows with the number of
            // cached entries.
            logger.trace( STRINGS[2]
                    + exitPoint.getClass() + "" + System.identityHashCode(exitPoint)
                    + STRINGS[1] + name + STRINGS[0] + nameCache);

        }
        nameCache.put(exitPoint, name);
    }

    // First step of decoding an obfuscated string constant.
    private static char[] prepare(String s) {
        // Only a one-char input has its single char XORed here; longer input reaches decode
        // unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x30;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string constant.
    private static String decode(char[] chars) {
        // XORs each char in place with a key picked by position modulo five, for example position
        // 6 uses the case-1 key, then interns the result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
