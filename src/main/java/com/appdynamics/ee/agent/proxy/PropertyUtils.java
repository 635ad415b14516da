/*
 * Reads string and integer settings from a Map or a Properties object, and prepares a directory
 * with fixed permissions. The integer readers call the matching string reader with a null default
 * and warn set to true, then parse the text. A missing, empty or unparsable value therefore gives
 * the caller's default.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class PropertyUtils {
    static final Logger LOG;
    /**
     * The two message parts placed around the rejected value in the parse-error log.
     */
    private static final String[] STRINGS = new String[]{
            decode(""),
            decode("")
    };

    static {
        LOG = Logger.getLogger(decode(""));
    }

    public static String getValue(Map<String, String> props, String name, String defaultValue, boolean warn) {
        if (props == null) return defaultValue;
        String value = props.get(name);
        // With warn true, a missing key returns null instead of defaultValue. For example, with
        // the name absent and defaultValue "d", the result is null when warn is true and "d" when
        // it is false.
        if (value == null && !warn) return defaultValue;
        return value;
    }

    public static int getIntValue(Map<String, String> props, String name, int defaultValue) {
        int result = defaultValue;
        String val_str = getValue(props, name, null, true);
        if (val_str == null || val_str.length() == 0) {
            return result;
        } else {
            try {
                result = Integer.parseInt(val_str);
            } catch (NumberFormatException nfe) {
                // The error is logged and result keeps defaultValue, so "12" gives 12 while "abc"
                // gives the default.
                LOG.error(STRINGS[0] + val_str + STRINGS[1] + defaultValue);
            }
        }
        return result;
    }

    public static int getIntProperty(Properties props, String name, int defaultValue) {
        int result = defaultValue;
        String val_str = getProperty(props, name, null, true);
        if (val_str == null || val_str.length() == 0) {
            return result;
        } else {
            try {
                result = Integer.parseInt(val_str);
            } catch (NumberFormatException nfe) {
                LOG.error(STRINGS[0] + val_str + STRINGS[1] + defaultValue);
            }
        }
        return result;
    }

    public static String getProperty(Properties props, String name, String defaultValue, boolean warn) {
        if (props == null) return defaultValue;
        String value = props.getProperty(name);
        if (value == null && !warn) return defaultValue;
        return value;
    }

    public static File ensureDirectory(String base_dir) {
        File dir = new File(base_dir);
        // delete removes a plain file or an empty directory at the path; a non-empty directory
        // stays, and mkdirs leaves it as it is.
        dir.delete();
        dir.mkdirs();

        // Writing is limited to the owner, while execute and read are granted to everyone.
        dir.setWritable(true, true);
        dir.setExecutable(true, false);
        dir.setReadable(true, false);

        return dir;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length, c, cc;
        // A one-character input gets an extra XOR before the positional loop runs.
        if (len == 1) {
            chars[0] = (char) (chars[0] ^ 0x2D);
        }
        for (int i = 0; i < len; i++) {
            c = chars[i];
            c = c ^
                    (((c = i % 5) == 0) ? 0x28 : ((c == 1) ? 0x42 : ((c == 2) ? 0x45 : ((c == 3) ? 0x1C : 0x2D))));
            chars[i] = (char) c;
        }
        return (new String(chars)).intern();
    }
}
