/*
 * Reads service naming details from a target object through reflection. Field names and one method
 * name are decoded once in the static block and choose what to read or invoke. getServiceName
 * walks three fields and falls back to getDefaultName, which reads a single direct field.
 * getSecondaryName and getDisplayName both read a wrapper field and then one of two nested fields.
 * getOperationName invokes a method with one fixed argument. Each getter catches
 * ReflectionException2, logs a warning unless the exception is silent, and returns an empty string
 * instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceMetadataReader implements MetadataProvider {
    /**
     * The object that every reflective lookup starts from; set only by the constructor.
     */
    private Object target;
    private static final Logger logger;
	public static final String directField;
	public static final String wrapperField;
    public static final String middleField;
    public static final String nestedField;
    public static final String rootField;
    public static final String rootFieldE;
    public static final String valueField;
    public static final String invokeArgument;
    public static final String invokeMethod;

    /**
     * Warning prefixes, one per getter: 0 getDefaultName, 1 getServiceName, 2 getOperationName, 3
     * getDisplayName, 4 getSecondaryName.
     */
    private static final String[] messages = new String[5]; 
    /**
     * Built once and reused on every getOperationName call instead of allocating a new array each
     * time.
     */
    private static final Object[] invokeArgs;

    static {
    	messages[0] = decode(toChars(""));
    	messages[1] = decode(toChars(""));
    	messages[2] = decode(toChars(""));
    	messages[3] = decode(toChars(""));
    	messages[4] = decode(toChars(""));
    	rootField = decode(toChars(""));
    	invokeArgument = decode(toChars(""));
    	nestedField = decode(toChars(""));
    	rootFieldE = decode(toChars(""));
    	directField = decode(toChars(""));
    	wrapperField = decode(toChars(""));
    	invokeMethod = decode(toChars(""));
    	valueField = decode(toChars(""));
    	middleField = decode(toChars(""));
    	logger = Logger.getLogger(decode(toChars("")));
    	// Must follow the assignment of invokeArgument; otherwise the array would hold null.
    	invokeArgs =new Object[] {invokeArgument };
    }

    public WebServiceMetadataReader(Object jaxrpcTarget) {
        this.target = jaxrpcTarget;
    }

    // Follows a chain of three reflected fields; falls back to the default name when the value is null.
    public String getServiceName() {
        try {
            // This local target shadows the field. It holds the object read from rootField, and
            // middleField is then read from it.
            Object target = ReflectionUtil.getField(this.target, rootField);
            Object portName = ReflectionUtil.getField(target, middleField);
            String portVal = (String) ReflectionUtil.getField(portName, valueField);
            // Only a null final value triggers the fallback. An empty string is returned as it is.
            return portVal != null ? portVal : getFallbackName();
        } catch (ReflectionException2 e) {
            if (! e.isSilent()) {
                logger.warn( messages[1] + e.getMessage(), e);
            }
        }
        // Reached only after a caught ReflectionException2. A failing String cast is not caught
        // here and propagates to the caller.
        return "";
    }

    public String getFallbackName() {
        return getDefaultName();
    }

    /**
     * Always throws, so it can never supply a value.
     */
    public String unsupported() {
        throw new UnsupportedOperationException();
    }

    public String getSecondaryName() {
        try {
            Object portQName = ReflectionUtil.getField(target, wrapperField);
            // A missing wrapper yields "". A wrapper whose value field is null returns null,
            // whereas getDisplayName turns that case into "".
            if (portQName == null) {
                return "";
            } else {
                return (String) ReflectionUtil.getField(portQName, valueField);
            }
        } catch (ReflectionException2 e) {
            if (! e.isSilent()) {
                logger.warn( messages[4] + e.getMessage(), e);
            }
        }
        return "";
    }

    public String getDefaultName() {
        try {
            // Returns null when the field holds null. getServiceName's fallback then passes that
            // null on.
            return (String) ReflectionUtil.getField(target, directField);
        } catch (ReflectionException2 e) {
            if (! e.isSilent()) {
                logger.warn( messages[0] + e.getMessage(), e);
            }
        }
        return "";
    }

    public String getOperationName() {
        try {
            // Uses ReflectConstants.PARAM_TYPES as the parameter types and the shared one-element
            // invokeArgs as the arguments.
            return (String) ReflectionUtil.invokeMethod(target, invokeMethod, ReflectConstants.PARAM_TYPES, invokeArgs);
        } catch (ReflectionException2 e) {
            if (! e.isSilent()) {
                logger.warn( messages[2] + e.getMessage(), e);
            }
        }
        return "";
    }

    public String getDisplayName() {
        String displayName;
        // Starts as "" so that every path which finds no name, including a caught exception,
        // returns empty rather than null.
        displayName = "";
        try {
            Object portQName = ReflectionUtil.getField(target, wrapperField);
            if (portQName != null) {
                displayName = (String) ReflectionUtil.getField(portQName, nestedField);
                if (null == displayName) {
                    displayName = "";
                }
            }
        } catch (ReflectionException2 e) {
            if (! e.isSilent()) {
                logger.warn( messages[3] + e.getMessage(), e);
            }
        }
        return displayName;
    }

    private static char[] toChars(String text) {
        // Only a one-character input gets this extra XOR. Longer inputs pass through unchanged and
        // are handled by decode alone.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    // Decodes a constant stored with a rotating five-value XOR mask.
    private static String decode(char[] chars) {
        // Same index % 5 selection as elsewhere. For example, index 9 gives 4, which falls to the
        // default mask 104.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 104;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
