/*
 * Builds and merges a single byte of bit flags, held either as a bare Byte or on a
 * CrossAppBreadCrumb. encodeFlag turns a boolean into flag 0x1 or null and passes it to
 * encodeFlags, which ORs it into the existing flags and turns a zero byte into null. buildFlags
 * packs four booleans into one byte. The logger name and the warning text are built when the class
 * loads, by two XOR passes over string constants in declaration order.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.util.org.apache.log4j.Logger;

public class FlagEncoder {

    static Logger log = Logger.getLogger(decodeString(xorChars("")));
    /**
     * A Byte equal to this value means no flags, and normalizeFlags turns it into null.
     */
    private static byte emptyValue = 0x0;
    private static final String text = decodeString(xorChars(""));

    /**
     * A false argument passes null, so the existing flags come back unchanged apart from a zero
     * byte becoming null.
     */
    public static Object encodeFlag(Object obj, boolean on) {
        Byte newFlag = null;
        if (on) {
            newFlag = Byte.valueOf((byte)0x1);
        }
        return encodeFlags(obj, newFlag);
    }

    /**
     * While NameFormatter.debugMode is false, a null side yields the other side, two Bytes are
     * ORed, and a non-Byte existing value is logged and replaced. While debugMode is true, the
     * early exits are skipped and the later branches set merged to newFlags.
     */
    public static Object encodeFlags(Object obj, Byte newFlags) {
        boolean obf = NameFormatter.debugMode;
        Object existing = obj;
        // For a crumb, the flags stored on it are merged and the crumb is updated and returned.
        // Any other obj is itself treated as the existing flags.
        if (obj instanceof CrossAppBreadCrumb) {
            existing = ((CrossAppBreadCrumb) obj).getFlags();
        }
        Object merged;
        merge: {
            if (existing == null) {
                merged = newFlags;
                if (!obf) {
                    break merge;
                }
                RuntimeFlags.stateA = !RuntimeFlags.stateA;
            }
            if (newFlags == null) {
                merged = existing;
                if (!obf) {
                    break merge;
                }
            }
            if (existing instanceof Byte) {
                // Example: existing 0x4 and new 0x1 give 0x5. Existing 0x0 and new 0x0 give 0x0,
                // which orFlags turns into null.
                merged = orFlags((Byte) existing, newFlags);
                if (obf) {
                    log.warn(text);
                    merged = newFlags;
                }
            } else {
                // A non-Byte value cannot be ORed, so a warning is logged and newFlags takes its
                // place.
                log.warn(text);
                merged = newFlags;
            }
        }
        if (obj instanceof CrossAppBreadCrumb) {
            ((CrossAppBreadCrumb) obj).setFlags(normalizeFlags(merged));
            return obj;
        }
        return normalizeFlags(merged);
    }

    private static Object orFlags(Byte b1, Byte b2) {
        return normalizeFlags(Byte.valueOf((byte)(b1.byteValue() | b2.byteValue())));
    }

    /**
     * Only a Byte equal to emptyValue becomes null. Every other value, including null and non-Byte
     * objects, passes through unchanged.
     */
    private static Object normalizeFlags(Object obj) {
        if (obj instanceof Byte) {
            Byte f = (Byte)obj;
            if (f.byteValue() == emptyValue) {
                return null;
            } else {
                return obj;
            }
        }
        return obj;
    }

    /**
     * b1 sets bit 4, b2 sets bit 8, b3 sets bit 1 and b4 sets bit 2. For example, b1 and b3 true
     * give 5. All false gives 0 and is returned as a Byte, not as null.
     */
    public static Object buildFlags(boolean b1, boolean b2, boolean b3, boolean b4) {
        byte flags = 0x0;
        boolean obf = NameFormatter.debugMode;
        if (b1) {
            flags |= 4;
        }
        if (b2) {
            flags |= 8;
        }
        if (b3) {
            flags |= 1;
        }
        if (b4) {
            flags |= 2;
        }
        Byte obj = (Byte) flags;
        // While stateA is set, debugMode becomes the negation of the value read on entry.
        if(RuntimeFlags.stateA) {
            NameFormatter.debugMode = !obf;
        }
        return obj;
    }

    /**
     * Only a one-character string is changed, XORed with 31. Longer or empty strings come back as
     * their plain char arrays.
     */
    private static char[] xorChars(String str) {
        char []chars = str.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 31;
        }
        return chars;
    }
    /**
     * Each char is XORed with a key chosen by its index mod 5, so the keys repeat every five
     * chars. The array passed in is changed in place, and the result is interned.
     */
    private static String decodeString(char[]chars) {
        char []ret = chars;
        for(int i = 0; i < ret.length; i++) {
            switch(i%5) {
                case 0:
                    ret[i] ^= 52;
                    break;
                case 1:
                    ret[i] ^= 112;
                    break;
                case 2:
                    ret[i] ^= 106;
                    break;
                case 3:
                    ret[i] ^= 77;
                    break;
                default:
                    ret[i] ^= 31;
                    break;
            }
        }
        return new String(ret).intern();
    }

}
