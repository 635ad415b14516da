/*
 * Describes one exit point as a name, an optional detail and a prefix, and builds a single
 * identifier string from them once, when the object is constructed. The fields never change after
 * that. The label and separator strings are made at class load by XOR-decoding character arrays. A
 * shared default instance is created only after the string table and logger exist, because the
 * constructor reads both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointDescriptor {
    public static ExitPointDescriptor defaultInstance;
    private static final String defaultPrefix = decodeString(toXorChars(""));
    private static final String defaultName = decodeString(toXorChars(""));

    private static final String[] strings;

    static {
        String[] stringArray = new String[5];
        stringArray[4] = decodeString(toXorChars(""));
        stringArray[3] = decodeString(toXorChars(""));
        stringArray[2] = decodeString(toXorChars(""));
        stringArray[1] = decodeString(toXorChars(""));
        stringArray[0] = decodeString(toXorChars(""));
        strings = stringArray;
    }

    /**
     * Static initializers run in the order they appear, so this logger is ready before the block
     * below builds defaultInstance.
     */
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    static {
        // This has to stay after the strings and logger initializers: the constructor reads
        // strings[0], strings[1] and logger, which would still be null if this block ran earlier.
        defaultInstance = new ExitPointDescriptor(defaultName, null, defaultPrefix);
    }

    private final String name;
    private final String detail;
    private final String prefix;
    private final String identifier;

    public ExitPointDescriptor(String name, String detail, String prefix) {
        this.name = name;
        this.detail = detail;
        this.prefix = prefix;
        
        // A null or empty detail leaves the identifier as prefix, separator and name; otherwise
        // the detail is appended after the name. A null name or prefix becomes the text "null"
        // through string concatenation.
        if ( !StringUtils.isEmpty(detail)) {
            this.identifier = prefix + strings[0] + name + "" + detail;
        } else {
            this.identifier = prefix + strings[0] + name;
        }
        
        if (logger.isDebugEnabled()) {
            // toString runs only after all four fields are assigned, since it reads name, detail
            // and prefix; the identifier itself is not printed.
            logger.debug(strings[1] + toString());
        }
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        // Writes each field as a label, the value and a closing quote; a null detail is appended
        // as "null" by StringBuilder.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(strings[3]);
        stringBuilder.append(name);
        stringBuilder.append('\'');
        stringBuilder.append(strings[2]);
        stringBuilder.append(detail);
        stringBuilder.append('\'');
        stringBuilder.append(strings[4]);
        stringBuilder.append(prefix);
        stringBuilder.append('\'');
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    /**
     * Only a one-character array is XORed, with 5; empty and longer arrays come back unchanged.
     * The array is the fresh copy from toCharArray, so changing it in place leaves the source
     * string alone.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 5);
            return chars;
        }
        return chars;
    } 

    /**
     * XORs each character in place with a key picked by its position mod 5; for example, position
     * 7 gives 7 % 5 = 2 and uses '0'. Interning makes equal results share one String instance.
     */
    private static String decodeString(char[] chars) {
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char)(chars[i] ^ 31);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 'K');
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ '0');
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ '\006');
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ '\005');
            }
        }
        return new String(chars).intern();
    }
}
