/*
 * Creates one AManagedObject per rule name and rule configuration id, and keeps it for later
 * calls. The class is found by adding the given name to a fixed prefix and is instantiated through
 * reflection. The map is static, so all instances share it, and getCache hands it out directly.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ManagedObjectCache {

    private static final String classPrefix;
    private static final Logger logger;
    private static Map<ManagedObjectKey, AManagedObject> cache;
    private static final String[] strings;

    static {
        String[] as = new String[4];
        classPrefix = decodeString(decodeChars(""));
        as[0] = decodeString(decodeChars(""));
        as[1] = decodeString(decodeChars(""));
        as[2] = decodeString(decodeChars(""));
        as[3] = decodeString(decodeChars(""));
        strings = as;
        logger = Logger.getLogger(decodeString(decodeChars("")));
        cache = new ConcurrentHashMap();
    }

    /**
     * The class name is not part of the key. Two calls with the same rule name and configuration
     * id but different class names both get the object created by the first call.
     */
    public AManagedObject get(String managedObjectClassname, String ruleName, String ruleConfigurationId) {
        try {
            ManagedObjectKey key = new ManagedObjectKey(ruleName, ruleConfigurationId);
            AManagedObject result = cache.get(key);
            if (result == null) {
                Class managedObjectClass = Class.forName(classPrefix + managedObjectClassname);
                // This needs an accessible no-argument constructor. If loading, instantiating or
                // casting fails, the error is logged and null is returned, and nothing is cached,
                // so the next call tries again.
                result = (AManagedObject)managedObjectClass.newInstance();
                cache.put(key, result);
                logger.info(strings[2] + managedObjectClassname + strings[3]
                        + ruleName + strings[1] + ruleConfigurationId);
            }
            return result;
        } catch (Throwable t) {
            logger.error(strings[0], t);
            return null;
        }
    }

    /**
     * Returns the live shared map, so entries callers add or remove change what get() returns.
     */
    public static Map<ManagedObjectKey, AManagedObject>  getCache() {
        return cache;
    }

    // Single-character strings get an extra XOR before the main decoding pass.
    private static char[] decodeChars(String str) {
        char[] c = str.toCharArray();
        if (c.length == 1) c[0] = (char)(c[0] ^ 0x5d);
        return c;
    }

    // XORs each character with a key cycling over five values.
    private static String decodeString(char[] chars) {
        char[] arr = chars;
        for (int i = 0; i < arr.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 44; break;
                case 1: key = 116; break;
                case 2: key = 27; break;
                case 3: key = 48; break;
                default: key = 93; break;
            }
            arr[i] = (char)(arr[i] ^ key);
        }
        return new String(arr).intern();
    }
}
