/*
 * Static helpers that inspect and change JMS message objects only through reflection, so JMS types
 * are never referenced at compile time. Every method name, interface name and log text they use is
 * looked up by index in the strings table, which the static initializer builds once. Reflection
 * failures are logged unless the exception is silent, and turned into fallback values such as "",
 * null, false or DestinationResult.EMPTY. resolveDestination sorts a message into queue, topic,
 * text or map handling before buildDestination produces the result. The only mutable shared state
 * is propertyCopyDisabled, which turns property copying off for good after one failed copy.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyTypeNames;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

// Reflection-based access to JMS messages and their destinations.
public class JmsReflectionHelper extends JmsMessageBase {

    /**
     * General logger, named from a decoded table value in the static initializer; used by every
     * method for debug and warning output.
     */
    private static final Logger log;
    /**
     * Returned by messageClassOf for messages matching the first interface check; the next two
     * fields cover the second check and the fallback.
     */
    private static final Class<?> textMessageType;
    private static final Class<?> mapMessageType;
    private static final Class<?> objectMessageType;

    /**
     * Logger category for errorLog; it must be assigned before errorLog is created in the static
     * initializer.
     */
    public static final String categoryName;
    /**
     * Separate logger for the error reported when a destination name cannot be set and the
     * message's package is not listed.
     */
    private static final Logger errorLog;
    /**
     * Set to true by copyProperties after its first failure and never reset here, so every later
     * copyProperties call returns at once.
     */
    private static boolean propertyCopyDisabled;

    /**
     * No instances: every member is static.
     */
    private JmsReflectionHelper() {
    }

    /**
     * Throws IllegalArgumentException naming the message's class when isJmsMessage returns false;
     * it builds the text from message.getClass(), so message is dereferenced on that path.
     */
    public static void ensureJmsMessage(Object message) {
        if (!isJmsMessage(message)) {
            throw new IllegalArgumentException(strings[11] + message.getClass() +
                                               strings[13] + strings[12]);
        }
    }

    /**
     * A ClassNotFoundException means the checked interface cannot be loaded, so the message is
     * reported as not JMS rather than failing; at debug level the message class is also dumped.
     */
    public static boolean isJmsMessage(Object message) {
        try {
            return ReflectionUtil.isInstanceOf(strings[12], message);
        } catch (ClassNotFoundException e) {
            log.warn(strings[53] + message.getClass() + strings[52] + e);
            if (log.isDebugEnabled()) {
                ReflectionUtil.logClassInfo(message.getClass());
            }
            return false;
        }
    }

    /**
     * The two interface checks run in order and the first match wins, so a class implementing both
     * gets textMessageType; anything matching neither falls back to objectMessageType.
     */
    public static Class messageClassOf(Object message) {
        if (ReflectionUtil.implementsInterface(message.getClass(), strings[2])) {
            return textMessageType;
        }
        if (ReflectionUtil.implementsInterface(message.getClass(), strings[3])) {
            return mapMessageType;
        }
        return objectMessageType;
    }

    /**
     * Reads the text by reflective property access; on ReflectionException it returns "". A
     * non-String value would throw ClassCastException, which is not caught here.
     */
    public static String getMessageText(Object message) {
        try {
            return (String) ReflectionUtil.get(message, strings[0]);
        } catch (ReflectionException e) {
            if (!e.isSilent()) log.warn(strings[1] + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Delegates with JMSPropertyType.STRING, so a failed lookup yields null, not "".
     */
    public static String getStringProperty(Object message, String key) {
        return (String) getPropertyValue(message, JMSPropertyType.STRING, key);
    }

    /**
     * Builds the getter name as a table prefix, the type's name from JMSPropertyTypeNames and a
     * table suffix, then invokes it with the key as its single argument. Returns null when the
     * call fails.
     */
    public static Object getPropertyValue(Object message, JMSPropertyType propertyType, String
      key) {
        try {
            return ReflectionUtil.invoke(message, strings[9] + JMSPropertyTypeNames.nameOf(propertyType) + strings[8],
                                         singleStringArg, new Object[]{key});

        } catch (ReflectionException e) {
            if (!e.isSilent()) {
                log.warn(strings[10] + key + strings[6] + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Same lookup as getPropertyValue except that the method name has no suffix and a failure
     * yields "" instead of null.
     */
    public static Object getPropertyValueOrEmpty(Object message, JMSPropertyType propertyType,
                                                 String key) {
        try {
            return ReflectionUtil.invoke(message, strings[9] + JMSPropertyTypeNames.nameOf(propertyType),
                                         singleStringArg, new Object[]{key});
        } catch (ReflectionException e) {
            if (!e.isSilent()) {
                log.warn(strings[10] + key + strings[6] + e.getMessage(), e);
            }
        }
        return "";

    }

    /**
     * The result is unboxed from Boolean, so a null return would throw NullPointerException; on
     * ReflectionException it returns false, which callers cannot tell apart from a property that
     * is false.
     */
    public static boolean getBooleanProperty(Object message, String key) {
        try {
            return (Boolean) ReflectionUtil.invoke(message, strings[7],
                                                   singleStringArg, new Object[]{key});
        } catch (ReflectionException e) {
            if (!e.isSilent()) {
                log.warn(strings[5] + key + strings[6] + e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Asks the message whether the key exists; a reflection failure is reported as false, the same
     * as a missing property.
     */
    public static boolean hasProperty(Object message, String key) {
        try {
            return (Boolean) ReflectionUtil.invoke(message, strings[27],
                                                   singleStringArg, new Object[]{key});
        } catch (ReflectionException e) {
            if (!e.isSilent()) {
                log.warn(strings[26] + key + strings[6] + e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Reads the JMS type by reflective property access and returns "" when that fails.
     */
    public static String getJmsType(Object message) {

        try {
            return (String) ReflectionUtil.get(message, strings[14]);
        } catch (ReflectionException e) {
            if (!e.isSilent()) log.warn(strings[15] + e.getMessage(), e);
        }

        return "";
    }

    /**
     * Adds the destination name as a string property of the message. If the setter is missing
     * and the package of the original message is listed, the properties are rebuilt first.
     *
     * @param copyFromMsg original message whose package decides whether properties are rebuilt
     * @param copyToMsg   what we want to add the property to
     * @param destName    the name of the destination
     */
    public static void applyDestinationName(Object copyFromMsg, Object copyToMsg, String destName) {
        // First try the plain setter; everything below only runs when that call throws.
        try {
            setProperty(copyToMsg, strings[24], destName);
        } catch (ReflectionException e) {
            try {
                // Only a failure whose cause is an instance of the class named in the table
                // triggers the package check; any other failure falls through to the warning
                // below.
                if (e.getCause() != null &&
                    ReflectionUtil.isInstanceOf(strings[47], e.getCause())) {
                    Set<String> l = TransactionContinuationInterceptor.getPropertyCopyPackages();
                    String s = "";
                    // With no source message the package name stays "", which is matched against
                    // the configured package set like any other name.
                    if (copyFromMsg != null) {
                        s = copyFromMsg.getClass().getPackage().getName();
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(strings[46] +
                                  (copyFromMsg == null ? strings[45] :
                                                         copyFromMsg.getClass()) +
                                                                             strings[44] +
                                                                             l);
                    }
                    // A listed package leads to copyProperties, which rebuilds the properties and
                    // retries the setter; an unlisted one only logs an error. Both cases return
                    // without the generic warning.
                    if (l.contains(s)) {
                        if (log.isDebugEnabled()) {
                            log.debug(strings[43]);
                        }
                        copyProperties(copyToMsg, destName);
                        return;
                    } else if (!e.isSilent()) {
                        errorLog.error(strings[41] + s + strings[40] +
                                       strings[48] +
                                       strings[39]);
                    }
                    return;
                }
                if (!e.isSilent()) log.warn(strings[42] + destName + strings[6] + e.getMessage(), e);
            } catch (ClassNotFoundException e1) {
                log.warn(strings[49], e);
            }
        }
    }

    /**
     * The snapshot of names and values must be taken before the clear call, because clearing drops
     * them; the values are then written back and the destination property is set last. Names are
     * map keys, so a repeated name keeps its last value.
     */
    private static void copyProperties(Object copyToMsg, String destName) {
        if (propertyCopyDisabled) {
            return;
        }
        try {
            // Unchecked cast: the returned enumeration is assumed to hold property names as
            // Strings.
            Enumeration<String> e = (Enumeration<String>) ReflectionUtil.invokeNoArgs(copyToMsg, strings[20]);
            HashMap<String, Object> m = new HashMap<String, Object>();
            while (e.hasMoreElements()) {
                String p = e.nextElement();
                Object o = ReflectionUtil.invoke(copyToMsg, strings[22],
                                                 ReflectConstants.stringArg,
                                                 new Object[]{p});
                m.put(p, o);
            }
            // Clears the message's properties; if a later call fails, only the properties already
            // written back remain on the message.
            ReflectionUtil.invokeNoArgs(copyToMsg, strings[25]);

            for (String k : m.keySet()) {
                ReflectionUtil.invoke(copyToMsg, strings[21],
                                      ReflectConstants.stringObjectArgs,
                                      new Object[]{k, m.get(k)});

            }
            setProperty(copyToMsg, strings[24], destName);
        } catch (ReflectionException e1) {
            // Stop trying after the first failure.
            propertyCopyDisabled = true;
            if (!e1.isSilent()) {
                log.error(strings[23] + destName + strings[6] + e1.getMessage(),
                          e1);
            }
        }
    }

    /**
     * Invokes the two-String setter named in the table; the ReflectionException is passed on so
     * each caller chooses its own recovery.
     */
    private static void setProperty(Object message, String key, String value) throws ReflectionException {
        ReflectionUtil.invoke(message, strings[54], twoStringArgs, new Object[]{key, value});
    }

    /**
     * Uses the same two interface checks as messageClassOf, in the same order, and returns
     * MessageType.OBJECT when neither matches.
     */
    public static MessageType getMessageType(Object message) {
        if (ReflectionUtil.implementsInterface(message.getClass(), strings[2])) {
            return MessageType.TEXT;
        }
        if (ReflectionUtil.implementsInterface(message.getClass(), strings[3])) {
            return MessageType.TEXT;
        }
        return MessageType.OBJECT;
    }

    public static DestinationResult resolveDestination(Object target, Object message,
                                                       DestinationResult destinationResult,
                                                       String configName,
                                                       String methodName) {
        // With no message, the target's simple class name plus a table suffix serves as both names
        // of an UNKNOWN destination; with no target either, the shared EMPTY result comes back.
        if (message == null) {
            if (target != null) {
                String simpleClassName = target.getClass().getSimpleName() + strings[35];
                destinationResult.withDestination(MessageDestinationType.UNKNOWN, simpleClassName,
                                                  simpleClassName);
                return destinationResult;
            } else {
                return DestinationResult.EMPTY;
            }
        }

        boolean mapMessage = false;
        boolean textMessage = false;
        boolean queueMessage = false;
        boolean topicMessage = false;

        checkMsgType:
        {
            // For a temporary configuration name the flags come from two reflective reads instead
            // of class checks. String.valueOf turns null into "null", and parseBoolean gives true
            // only for "true" in any case, so a missing value counts as false; queue and topic
            // stay false on this path.
            if (JmsDestinationNames.isTemporaryName(configName)) {
                try {
                    textMessage = Boolean.parseBoolean(
                            String.valueOf(ReflectionUtil.get(message, strings[37])));
                    mapMessage = Boolean.parseBoolean(
                            String.valueOf(ReflectionUtil.get(message, strings[31])));
                    break checkMsgType;
                } catch (ReflectionException e) {
                    if (!e.isSilent()) {
                        log.warn(strings[33] + message.getClass().getName(), e);
                    }
                    break checkMsgType;
                }
            }

            // If one of the four class checks throws, flags set before it keep their values and
            // the rest stay false; for example a map match followed by a failed text check still
            // routes to resolveTopic.
            try {
                mapMessage = isMapCompatible(message);
                textMessage = isTextCompatible(message);

                queueMessage = isQueueMessage(message);
                topicMessage = isTopicMessage(message);
                // When both interfaces match, text is cleared only if methodName equals the table
                // entry; methodName is dereferenced only in this case, so a null methodName fails
                // just here.
                if (mapMessage && textMessage) {
                    // both matched, the method name decides
                    if (methodName.equals(strings[28])) {
                        textMessage = false;
                    }
                }
            } catch (ClassNotFoundException e) {
                log.warn(strings[30], e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(strings[34] + configName + strings[36] + textMessage
                      + strings[32] + mapMessage + "");
        }

        // Precedence is queue, then topic, then text, then map; queue and topic use a fixed table
        // name, text reads the name via resolveQueue and map via resolveTopic.
        if (queueMessage) {
            return buildDestination(target, destinationResult, strings[29],
                                    MessageDestinationType.QUEUE, configName);
        } else if (topicMessage) {
            return buildDestination(target, destinationResult, strings[38],
                                    MessageDestinationType.TOPIC, configName);
        } else if (textMessage) {
            return resolveQueue(target, message, destinationResult, configName);
        } else if (mapMessage) {
            return resolveTopic(target, message, destinationResult, configName);
        }

        return DestinationResult.EMPTY;
    }

    /**
     * Loads the interface through the message's own class loader, so it is checked as the
     * application that created the message sees it; a class missing from that loader surfaces as
     * ClassNotFoundException to resolveDestination.
     */
    private static boolean isMapCompatible(Object message) throws ClassNotFoundException {
        return Class.forName(strings[16], true,
                             message.getClass().getClassLoader()).
          isAssignableFrom(message.getClass());
    }

    /**
     * Same loader-based check as isMapCompatible for another table-named type.
     */
    private static boolean isTextCompatible(Object message) throws ClassNotFoundException {
        return Class.forName(strings[19], true,
                             message.getClass().getClassLoader()).
          isAssignableFrom(message.getClass());
    }

    /**
     * Same loader-based check, used to route to a TOPIC destination.
     */
    private static boolean isTopicMessage(Object message) throws ClassNotFoundException {
        return Class.forName(strings[56], true,
                             message.getClass().getClassLoader()).
          isAssignableFrom(message.getClass());
    }

    /**
     * Same loader-based check, used to route to a QUEUE destination; it is tested first in
     * resolveDestination.
     */
    private static boolean isQueueMessage(Object message) throws ClassNotFoundException {
        return Class.forName(strings[55], true,
                             message.getClass().getClassLoader()).
          isAssignableFrom(message.getClass());
    }

    /**
     * Reads the destination name reflectively; on failure destName stays "" and a TOPIC result is
     * still built with it.
     */
    private static DestinationResult resolveTopic(Object target, Object message,
                                                  DestinationResult destinationResult,
                                                  String configName) {
        String destName = "";
        try {
            destName = (String) ReflectionUtil.get(message, strings[51]);
        } catch (ReflectionException e1) {
            if (!e1.isSilent()) log.warn(strings[50] + e1.getMessage(), e1);
        }

        return buildDestination(target, destinationResult, destName, MessageDestinationType.TOPIC,
                                configName);
    }

    /**
     * Like resolveTopic but reads another table-named property, builds a QUEUE result and logs
     * failures at error level.
     */
    private static DestinationResult resolveQueue(Object target, Object message,
                                                  DestinationResult destinationResult,
                                                  String configName) {
        String destName = "";
        try {
            destName = (String) ReflectionUtil.get(message, strings[18]);
        } catch (ReflectionException e1) {
            if (!e1.isSilent()) log.error(strings[17] + e1.getMessage(), e1);
        }
        return buildDestination(target, destinationResult, destName, MessageDestinationType.QUEUE,
                                configName);
    }

    /**
     * With a target, the display name is the target's simple class name followed by destName;
     * without one, destName is used for both names. Returns whatever withDestination returns.
     */
    private static DestinationResult buildDestination(Object target,
                                                      DestinationResult destinationResult,
                                                      String destName,
                                                      MessageDestinationType type,
                                                      String configName) {
        if (JmsDestinationNames.isTemporaryName(configName)) {
            int firstIndex = destName.lastIndexOf("") + 1;
            destName = destName.substring(firstIndex, destName.length());
        }
        String simpleClassName = null;
        if (target != null) {
            simpleClassName = target.getClass().getSimpleName() + "" + destName;
            if (log.isDebugEnabled()) {
                log.debug(strings[4] + destName);
            }

        }
        if (simpleClassName != null) {
            return destinationResult.withDestination(type, simpleClassName, destName);
        } else {
            return destinationResult.withDestination(type, destName, destName);
        }
    }

    /**
     * Fixed-index table used throughout the class; each index is hard-coded at its use site, so
     * moving an entry silently changes what every use of that index looks up.
     */
    private static final String[] strings;

    static {
        // The table has 57 slots, indices 0 to 56, and every slot is filled before the array is
        // published.
        String[] values = new String[57];
        categoryName = decodeString(encodeString(""));
        values[0] = decodeString(encodeString(""));
        values[1] = decodeString(encodeString(""));
        values[2] = decodeString(encodeString(""));
        values[3] = decodeString(encodeString(""));
        values[4] = decodeString(encodeString(""));
        values[5] = decodeString(encodeString(""));
        values[6] = decodeString(encodeString(""));
        values[7] = decodeString(encodeString(""));
        values[8] = decodeString(encodeString(""));
        values[9] = decodeString(encodeString(""));
        values[10] = decodeString(encodeString(""));
        values[11] = decodeString(encodeString(""));
        values[12] = decodeString(encodeString(""));
        values[13] = decodeString(encodeString(""));
        values[14] = decodeString(encodeString(""));
        values[15] = decodeString(encodeString(""));
        values[16] = decodeString(encodeString(""));
        values[17] = decodeString(encodeString(""));
        values[18] = decodeString(encodeString(""));
        values[19] = decodeString(encodeString(""));
        values[20] = decodeString(encodeString(""));
        values[21] = decodeString(encodeString(""));
        values[22] = decodeString(encodeString(""));
        values[23] = decodeString(encodeString(""));
        values[24] = decodeString(encodeString(""));
        values[25] = decodeString(encodeString(""));
        values[26] = decodeString(encodeString(""));
        values[27] = decodeString(encodeString(""));
        values[28] = decodeString(encodeString(""));
        values[29] = decodeString(encodeString(""));
        values[30] = decodeString(encodeString(""));
        values[31] = decodeString(encodeString(""));
        values[32] = decodeString(encodeString(""));
        values[33] = decodeString(encodeString(""));
        values[34] = decodeString(encodeString(""));
        values[35] = decodeString(encodeString(""));
        values[36] = decodeString(encodeString(""));
        values[37] = decodeString(encodeString(""));
        values[38] = decodeString(encodeString(""));
        values[39] = decodeString(encodeString(""));
        values[40] = decodeString(encodeString(""));
        values[41] = decodeString(encodeString(""));
        values[42] = decodeString(encodeString(""));
        values[43] = decodeString(encodeString(""));
        values[44] = decodeString(encodeString(""));
        values[45] = decodeString(encodeString(""));
        values[46] = decodeString(encodeString(""));
        values[47] = decodeString(encodeString(""));
        values[48] = decodeString(encodeString(""));
        values[49] = decodeString(encodeString(""));
        values[50] = decodeString(encodeString(""));
        values[51] = decodeString(encodeString(""));
        values[52] = decodeString(encodeString(""));
        values[53] = decodeString(encodeString(""));
        values[54] = decodeString(encodeString(""));
        values[55] = decodeString(encodeString(""));
        values[56] = decodeString(encodeString(""));
        // The array is assigned to the field only after every slot is filled.
        strings = values;

        log = Logger.getLogger(decodeString(encodeString("")));
        textMessageType = TextMessageInfo.class;
        mapMessageType = MapMessageInfo.class;
        objectMessageType = JmsMessageInfo.class;
        // Created after categoryName, which it needs as its logger name.
        errorLog = Logger.getLogger(categoryName);
        propertyCopyDisabled = false;
    }

    /**
     * Returns the characters of str; only a one-character input is changed, by XOR with a fixed
     * constant, and other lengths come back unchanged.
     */
    private static char[] encodeString(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)((int)chars[0] ^ 0x6a);
        }
        return chars;
    }

    /**
     * XORs each char in place with one of five constants chosen by index mod 5, so indices 0, 5
     * and 10 share a constant, as do 1 and 6. The passed array is overwritten, and the result is
     * interned so equal results share one String instance.
     */
    private static String decodeString(char[] chars) {
        for (int n = 0, charsLength = chars.length; n < charsLength; n++) {
            chars[n] = (char)((int)chars[n] ^ ((n % 5) == 0 ? 0x60 :
                          (n % 5) == 1 ? 0x0f :
                          (n % 5) == 2 ? 0x33 :
                          (n % 5) == 3 ? 0x72 :
                          0x6a));
        }
        return new String(chars).intern();
    }
}
