/*
 * Resolves one fixed JVM system property, falls back to a caller-supplied value, and prints the
 * outcome to standard output. The property keys and message text come from five strings decoded
 * once in the static block.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.resolver.MBeanManager;
import com.fenvetra.ee.util.string.StringUtils;

public class SystemPropertyReader extends MBeanManager {

    private static final String[] strings = new String[5];

    static {

        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
    }

    // XOR-decodes an encoded string constant with a five character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; index < length; index++) {
            int key;
            // Example: position 8 is XORed with 3 because 8 % 5 = 3.
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Command line property reader
     */
    public static String getSystemProperty(String name
    ) {

        // The argument is the default value, not the lookup key. The key is strings[2], so the
        // result is that property's value, or name when the property is unset.
        String retVal = name;

        try {
            retVal = System.getProperty(strings[2], name);
            try {
                // The printed value prefers the property keyed by strings[0] and falls back to
                // retVal. If this print fails, retVal alone is printed instead.
                System.out.println(strings[1] + StringUtils.defaultIfNull(System.getProperty(strings[0]),
                        retVal) + "");
            } catch (Exception e) {
                System.out.println(strings[1] +
                        retVal + "");
            }
        } catch (Throwable e) {
            // Any Throwable from the lookup, such as a SecurityException under a restrictive
            // security manager, prints the error message and returns name unchanged.
            System.out.println(strings[4] +
                    name + strings[3] + e.getMessage());
            retVal = name;
        }

        return retVal;
    }
}
