/*
 * Reads naming details from a wrapped endpoint object by reflection. Each implemented getter calls
 * a chain of members named by the key constants, applies each call to the previous result, and
 * reduces the final object with QNameUtil.getLocalPart2. Three getters are implemented, and the
 * remaining MetadataProvider methods throw UnsupportedOperationException. A ReflectionException2
 * never escapes a getter: it is logged as a warning unless marked suppressed, and the getter
 * returns an empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetadataProviderImpl implements MetadataProvider {
    /**
     * Holds the object given to the constructor. Nothing replaces it later, since
     * setTarget(String) throws.
     */
    private Object target;
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final Class[] singleArgTypes = new Class[] { String.class };
    private static final Class[] doubleArgTypes = new Class[] { String.class, String.class };

    public MetadataProviderImpl(Object endpoint) {
        target = endpoint;
    }

    public String getPrefix() {
        throw new UnsupportedOperationException();
    }

    public String getSuffix() {
        throw new UnsupportedOperationException();
    }

    public String getBeDescription() {
        throw new UnsupportedOperationException();
    }

    public String getServiceName() {
        try {
            // The chain is rootKey on the target, then childKey, then grandchildKey, then
            // valueKey. A failure at any depth lands in the catch below.
            Object wsdlService = ReflectionUtil.invoke(
                    ReflectionUtil.invoke(
                            ReflectionUtil.invoke(
                                    ReflectionUtil.invoke(target, rootKey),
                                    childKey), grandchildKey), valueKey);
            return QNameUtil.getLocalPart2(wsdlService);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                // strings[2] prefixes the warning for this getter; getOperationName uses
                // strings[1] and getSecondaryName uses strings[0].
                logger.warn(strings[2] + ex.getMessage(), ex);
            }
        }
        // Reached only after a ReflectionException2, so on failure callers get an empty string,
        // not null.
        return "";
    }

    public String getOperationName() {
        try {
            // This chain is one level shorter than getServiceName's: rootKey, then childKey, then
            // directly valueKey, with no grandchildKey step.
            Object wsdlService = ReflectionUtil.invoke(
                    ReflectionUtil.invoke(
                            ReflectionUtil.invoke(target, rootKey),
                            childKey), valueKey);
            return QNameUtil.getLocalPart2(wsdlService);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[1] + ex.getMessage(), ex);
            }
        }
        return "";
    }

    public String getSecondaryName() {
        try {
            // The chain branches at the second step, taking alternateKey instead of childKey
            // before valueKey. It therefore reads a sibling of the object that getOperationName
            // walks through.
            Object wsdlService = ReflectionUtil.invoke(
                    ReflectionUtil.invoke(target, rootKey), alternateKey);
            wsdlService = ReflectionUtil.invoke(wsdlService, valueKey);
            return QNameUtil.getLocalPart2(wsdlService);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[0] + ex.getMessage(), ex);
            }
        }
        return "";
    }

    public String getNamespace() {
        throw new UnsupportedOperationException();
    }

    public void setTarget(String target) {
        throw new UnsupportedOperationException();
    }

    public String getLocation() {
        throw new UnsupportedOperationException();
    }

    public static final String firstSpareKey = decode(toChars(""));
    public static final String secondSpareKey = decode(toChars(""));
    public static final String rootKey = decode(toChars(""));
    public static final String alternateKey = decode(toChars(""));
    public static final String childKey = decode(toChars(""));
    public static final String thirdSpareKey = decode(toChars(""));
    public static final String grandchildKey = decode(toChars(""));
    public static final String valueKey = decode(toChars(""));

    /**
     * Holds the warning prefixes, one for each implemented getter, as noted at each catch.
     */
    private static final String[] strings = { decode(toChars("")), decode(toChars("")),
            decode(toChars("")) };

    // Stored strings are masked; these two steps undo the masking.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x11;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // XORs each character with one of five keys chosen by its position modulo 5, then interns
        // the result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
