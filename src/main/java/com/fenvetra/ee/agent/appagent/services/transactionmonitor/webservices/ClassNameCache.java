package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Singleton cache mapping stub class names to their interface class names.
 */
public class ClassNameCache implements ClassNameStore {
    private static final Logger log;
    private static final ClassNameCache instance;
    private final ConcurrentKeyedMap<String, String> cache = new ConcurrentKeyedMap();

    private static final String[] strings = {decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    static {
        log = Logger.getLogger(decode(prepare("")));
        instance = new ClassNameCache();
    }

    private ClassNameCache() {}

    public static ClassNameCache getInstance() {
        return instance;
    }

    /**
     * Looks up the interface class name stored for a stub class name.
     *
     * @param fullyQualifiedStubClassName fully qualified stub class name
     * @return the stored interface class name, or null
     */
    public String lookupName(String fullyQualifiedStubClassName) {
        return cache.get(fullyQualifiedStubClassName);
    }

    /**
     * Stores a stub class name as key and its interface class name as value,
     * unless the cache already holds 10000 entries.
     *
     * @param fullyQualifiedStubClassName key -- fully qualified stub class name
     * @param fullyQualifiedInterfaceClassName value -- fully qualified interface class name
     * @return whether the name was stored
     */
    public boolean storeName(String fullyQualifiedStubClassName, String fullyQualifiedInterfaceClassName) {
        boolean rval = true;
        if (cache.entryCount() < 10000) {
            cache.put(fullyQualifiedStubClassName, fullyQualifiedInterfaceClassName);
        } else {
            rval = false;
            if (log.isDebugEnabled()) {
                log.debug(strings[2] +
                        fullyQualifiedStubClassName + strings[3] + fullyQualifiedInterfaceClassName +
                        strings[0] + cache.size() + strings[1] +  cache.entryCount() + "");
            }
        }
        return rval;
    }

    // Decoding of the XOR-masked string constants.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
