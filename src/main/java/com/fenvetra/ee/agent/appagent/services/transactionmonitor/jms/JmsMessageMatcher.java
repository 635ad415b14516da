/*
 * Decides whether a captured JMS message satisfies a configured match rule, acting as an
 * entry-point handler. matches casts the context and rule and hands them to matchMessage, which
 * runs five checks in a fixed order (correlation ID, destination type, destination name, message
 * properties, content) and stops at the first one that fails. The checks share one InitStatus flag
 * that starts false and is set true once a configured criterion passes, and the final answer is
 * that flag. The property and map-content checks use the same per-entry logic for existence,
 * non-existence and typed value comparison. The debug texts and the logger name come from a static
 * table built once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessagePropertyMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.PropertyMatchType;
import com.fenvetra.ee.util.javaspecific.InitStatus;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Instances carry no fields of their own; the only shared data is the static text table and
 * logger, both assigned in the static initializer.
 */
public class JmsMessageMatcher implements EntryPointHandler
{
    /**
     * Debug texts looked up by fixed index, from 0 to 21, across every method, so reordering the
     * entries changes what each log call prints.
     */
    private static final String[] messages;
    /**
     * Assigned in the static initializer after the text table, so every debug call in the matching
     * methods can rely on it.
     */
    private static Logger log;

    @Override
    public boolean matches(TransactionContext3 instrumented, IMatchPointRule entryPoint, String stringSettings, boolean systemTransaction)
    {
        // A fresh flag per call keeps results from leaking between calls; stringSettings and
        // systemTransaction are ignored. The casts happen here, outside matchMessage's try block,
        // so a context or rule of another type throws ClassCastException to the caller instead of
        // returning false.
        InitStatus canContinue = new InitStatus(false);
        return this.matchMessage((JmsMessageInfo)instrumented, (MessageMatchRule)entryPoint, canContinue);
    }

    /**
     * Returns false as soon as any check fails; otherwise it returns the shared flag. The property
     * check sets that flag whenever it passes, even when the rule lists no properties, so the
     * result is true exactly when all five checks pass.
     */
    public boolean matchMessage(JmsMessageInfo message, MessageMatchRule rule, InitStatus canContinue)
    {
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[2]);
            }
            // Header checks run before content, so a rule fails on its correlation ID or
            // destination before any message body is cast or scanned.
            if (!this.matchCorrelationId(message, rule, canContinue))
            {
                return false;
            }
            if (!this.matchDestinationType(message, rule, canContinue))
            {
                return false;
            }
            if (!this.matchDestinationName(message, rule, canContinue))
            {
                return false;
            }
            if (!this.matchMessageProperties(message, rule, canContinue))
            {
                return false;
            }
            if (!this.matchMessageContent(message, rule, canContinue))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // Any exception from any check becomes a non-match instead of propagating. For
            // example, an INT property rule whose pattern is "abc" makes Integer.valueOf throw
            // NumberFormatException, and the rule simply fails.
            if (log.isDebugEnabled())
            {
                log.debug(messages[1]);
            }
            return false;
        }
        if (log.isDebugEnabled())
        {
            log.debug(messages[0] + canContinue.get());
        }
        // Trace: rule with only a destination of the right type, and no properties or content; the
        // type check sets the flag, the property check sets it again, and the result is true.
        return canContinue.get();
    }

    /**
     * A rule without a correlation ID skips this check and leaves the flag alone; otherwise the
     * rule's pattern object decides the match through matchString on the header value.
     */
    private boolean matchCorrelationId(JmsMessageInfo message, MessageMatchRule rule, InitStatus canContinue)
    {
        if (rule.getJmsCorrelationID() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[15] + rule.getJmsCorrelationID().getMatchPattern() + messages[17] + message.getHeaders().getCorrelationId());
            }
            if (!rule.getJmsCorrelationID().matchString(message.getHeaders().getCorrelationId()))
            {
                return false;
            }
            // The flag is set only after a pass; an earlier failure returns false without touching
            // it.
            canContinue.set(true);
            if (log.isDebugEnabled())
            {
                log.debug(messages[16] + message.getHeaders().getCorrelationId());
            }
        }
        return true;
    }

    /**
     * Runs only when the rule names a destination; the rule's destination type must equal the
     * message's before the name is looked at.
     */
    private boolean matchDestinationType(JmsMessageInfo message, MessageMatchRule rule, InitStatus canContinue)
    {
        if (rule.getDestination() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[19] + rule.getDestination().getDestinationType() + messages[17] + message.getHeaders().getDestination().getDestinationType());
            }
            if (rule.getDestination().getDestinationType() != message.getHeaders().getDestination().getDestinationType())
            {
                return false;
            }
            canContinue.set(true);
            if (log.isDebugEnabled())
            {
                log.debug(messages[18] + message.getHeaders().getDestination().getDestinationType());
            }
        }
        return true;
    }

    /**
     * Needs both a destination and name data in the rule; a destination with a type but no name
     * data passes here on the type check alone.
     */
    private boolean matchDestinationName(JmsMessageInfo message, MessageMatchRule rule, InitStatus canContinue)
    {
        if (rule.getDestination() != null && rule.getDestination().getDestinationNameData() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[20] + rule.getDestination().getDestinationNameData() + messages[17] + message.getHeaders().getDestination().getDestinationName());
            }
            if (!rule.getDestination().getDestinationNameData().matchString(message.getHeaders().getDestination().getDestinationName()))
            {
                return false;
            }
            canContinue.set(true);
            if (log.isDebugEnabled())
            {
                log.debug(messages[21] + message.getHeaders().getDestination().getDestinationName());
            }
        }
        return true;
    }

    /**
     * Every listed property entry must pass, checked in list order, and the first failing entry
     * ends the whole match. A null list passes and still sets the flag at the end.
     */
    private boolean matchMessageProperties(JmsMessageInfo message, MessageMatchRule rule, InitStatus canContinue)
    {
        if (rule.getMessageProperties() != null)
        {
            for (MessagePropertyMatchData prop : rule.getMessageProperties())
            {
                // For every match type, success means the property was found or matched, so for a
                // non-existence entry a true value means the unwanted property is present.
                boolean success = false;
                if (log.isDebugEnabled())
                {
                    log.debug(messages[8] + prop.getMatchType() + messages[7] + prop.getName());
                }
                // cases only fall through into the next one while the runtime flag is set
                switch (prop.getMatchType())
                {
                    // A present property sets success; an absent one leaves it false; either way
                    // the case ends here.
                    case CHECK_FOR_NON_EXISTENCE: {
                        if (message.hasProperty(prop.getName()))
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug(messages[6]);
                            }
                            success = true;
                            if (RuntimeFlags.stateKe == 0) break;
                        }
                        else break;
                    }
                    case CHECK_FOR_EXISTENCE: {
                        if (message.hasProperty(prop.getName()))
                        {
                            success = true;
                            if (RuntimeFlags.stateKe == 0) break;
                        }
                        else break;
                    }
                    // Value comparison is done by matchProperty, which parses the rule's pattern
                    // according to the declared property type.
                    case COMPARE_VALUE: {
                        boolean res = this.matchProperty(prop, message);
                        if (res)
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug(messages[5]);
                            }
                            success = true;
                        }
                    }
                }
                // Existence and value entries need success, so a missing property or a wrong value
                // rejects the message.
                if (prop.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE || prop.getMatchType() == PropertyMatchType.COMPARE_VALUE)
                {
                    if (!success)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(messages[3]);
                        }
                        return false;
                    }
                }
                // For non-existence the test is inverted: finding the property rejects the
                // message.
                if (prop.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE && success)
                {
                    log.debug(messages[4]);
                    return false;
                }
                if (RuntimeFlags.stateKe != 0) break;
            }
        }
        // Reached when no entry failed, including when the list is null or empty, so passing this
        // check always leaves the flag true.
        canContinue.set(true);
        return true;
    }

    /**
     * Runs only when the rule has a content part. The message type must equal the rule's type;
     * text messages are then matched on their body, and map messages entry by entry. Any other
     * type passes on the type check alone.
     */
    private boolean matchMessageContent(JmsMessageInfo message, MessageMatchRule rule, InitStatus canContinue)
    {
        if (rule.getMessageContent() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[11]);
            }
            if (rule.getMessageContent().getMessageMatchType() != message.getMessageType())
            {
                return false;
            }
            if (message.getMessageType() == MessageType.TEXT)
            {
                // Depends on a TEXT message type coming only from a TextMessageInfo; any other
                // object throws ClassCastException, which matchMessage turns into false.
                TextMessageInfo textMessageInfo = (TextMessageInfo)message;
                if (log.isDebugEnabled())
                {
                    log.debug(messages[9] + rule.getMessageContent().getTextMessageMatchData() + messages[10] + textMessageInfo.getText());
                }
                // The rule's text pattern object decides the match through matchString on the
                // whole body.
                if (!rule.getMessageContent().getTextMessageMatchData().matchString(textMessageInfo.getText()))
                {
                    return false;
                }
                if (log.isDebugEnabled())
                {
                    log.debug(messages[12] + textMessageInfo.getText());
                }
                canContinue.set(true);
                if (RuntimeFlags.stateKe != 0)
                {
                    return false;
                }
            }
            if (message.getMessageType() == MessageType.MAP)
            {
                if (!this.matchMapContent(message, rule, canContinue))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses the same per-entry rules as the property check, but over the rule's map entries and
     * through the map accessors. Here the flag is set per passing entry rather than once at the
     * end, and null map data returns true without changing it.
     */
    private boolean matchMapContent(JmsMessageInfo message, MessageMatchRule rule, InitStatus canContinue)
    {
        // Cast without checking; it relies on the caller having confirmed the MAP message type
        // first.
        MapMessageInfo mapMessageInfo = (MapMessageInfo)message;
        if (rule.getMessageContent().getMapMessageMatchData() != null)
        {
            for (MessagePropertyMatchData prop : rule.getMessageContent().getMapMessageMatchData())
            {
                if (log.isDebugEnabled())
                {
                    log.debug(messages[8] + prop.getMatchType());
                }
                boolean success = false;
                // cases only fall through into the next one while the runtime flag is set
                switch (prop.getMatchType())
                {
                    case CHECK_FOR_NON_EXISTENCE: {
                        if (mapMessageInfo.propertyExists(prop.getName()))
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug(messages[14] + prop.getName());
                            }
                            success = true;
                            if (RuntimeFlags.stateKe == 0) break;
                        }
                        else break;
                    }
                    case CHECK_FOR_EXISTENCE: {
                        if (mapMessageInfo.propertyExists(prop.getName()))
                        {
                            success = true;
                            if (RuntimeFlags.stateKe == 0) break;
                        }
                        else break;
                    }
                    case COMPARE_VALUE: {
                        boolean res = this.matchMapProperty(prop, mapMessageInfo);
                        if (res)
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug(messages[13] + prop.getName());
                            }
                            success = true;
                        }
                    }
                }
                // An existence or value entry marks the flag on success and rejects the message on
                // failure.
                if (prop.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE || prop.getMatchType() == PropertyMatchType.COMPARE_VALUE)
                {
                    if (success)
                    {
                        canContinue.set(true);
                    }
                    else
                    {
                        return false;
                    }
                }
                // A non-existence entry rejects the message when the key is present and marks the
                // flag when it is absent.
                if (prop.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE)
                {
                    if (success)
                    {
                        return false;
                    }
                    canContinue.set(true);
                }
                if (RuntimeFlags.stateKe != 0) break;
            }
        }
        return true;
    }

    /**
     * Parses the rule's pattern as the declared type and compares it with the message property
     * read through the typed getter; a type with no case here leaves the result false. Example:
     * type INT and pattern "42" give Integer 42, which then must equal the boxed value of
     * getIntProperty.
     */
    private boolean matchProperty(MessagePropertyMatchData matchData, JmsMessageInfo message)
    {
        boolean result = false;
        String name = matchData.getName();
        JMSPropertyType type = matchData.getType();
        switch (type)
        {
            case BOOLEAN: {
                // Boolean.parseBoolean yields true only for "true", ignoring case, so a pattern of
                // "yes" matches a property whose value is false.
                boolean value = Boolean.parseBoolean(matchData.getValue().getMatchPattern());
                result = value == message.getBooleanProperty(name);
                break;
            }
            case BYTE: {
                result = Byte.valueOf(matchData.getValue().getMatchPattern()).equals(message.getByteProperty(name));
                break;
            }
            case DOUBLE: {
                // Double.equals and Float.equals compare bit patterns, so NaN matches NaN while
                // 0.0 does not match -0.0.
                result = Double.valueOf(matchData.getValue().getMatchPattern()).equals(message.getDoubleProperty(name));
                break;
            }
            case FLOAT: {
                result = Float.valueOf(matchData.getValue().getMatchPattern()).equals(message.getFloatProperty(name));
                break;
            }
            case INT: {
                result = Integer.valueOf(matchData.getValue().getMatchPattern()).equals(message.getIntProperty(name));
                break;
            }
            case LONG: {
                result = Long.valueOf(matchData.getValue().getMatchPattern()).equals(message.getLongProperty(name));
                break;
            }
            case STRING: {
                // Strings are not parsed; the pattern object's own matchString does the
                // comparison.
                result = matchData.getValue().matchString(message.getStringProperty(name));
                break;
            }
        }
        return result;
    }

    /**
     * Same parsing and comparison as matchProperty, but reading values through the map-message
     * accessors.
     */
    private boolean matchMapProperty(MessagePropertyMatchData matchData, MapMessageInfo message)
    {
        boolean result = false;
        String name = matchData.getName();
        JMSPropertyType type = matchData.getType();
        switch (type)
        {
            case BOOLEAN: {
                boolean value = Boolean.parseBoolean(matchData.getValue().getMatchPattern());
                result = value == message.getBooleanProperty2(name);
                break;
            }
            case BYTE: {
                result = Byte.valueOf(matchData.getValue().getMatchPattern()).equals(message.getByteProperty2(name));
                break;
            }
            case DOUBLE: {
                result = Double.valueOf(matchData.getValue().getMatchPattern()).equals(message.getDoubleProperty2(name));
                break;
            }
            case FLOAT: {
                result = Float.valueOf(matchData.getValue().getMatchPattern()).equals(message.getFloatProperty2(name));
                break;
            }
            case INT: {
                result = Integer.valueOf(matchData.getValue().getMatchPattern()).equals(message.getIntProperty2(name));
                break;
            }
            case LONG: {
                result = Long.valueOf(matchData.getValue().getMatchPattern()).equals(message.getLongProperty2(name));
                break;
            }
            case STRING: {
                result = matchData.getValue().matchString(message.getStringProperty2(name));
                break;
            }
        }
        return result;
    }

    /**
     * Builds the text table first and the logger second. Each entry passes a literal through
     * toXorChars and then decodeString.
     */
    static
    {
    	String[] temp = {
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")),
    	        JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars(""))
    	    };
    	  
    	    messages = temp;
        log = Logger.getLogger(JmsMessageMatcher.decodeString(JmsMessageMatcher.toXorChars("")));
    }
    
	// single-character strings get an extra XOR before decoding
	private static char[] toXorChars(String s) {
		// toCharArray returns a new array, so the in-place changes here and in decodeString leave
		// the source literal untouched.
		char[] chars = s.toCharArray();
		// A single character is XORed with 0x17 here and then with 12 at position 0 in
		// decodeString, a net XOR of 0x1B; longer strings pass through unchanged.
		if (chars.length == 1) chars[0] = (char) (chars[0] ^ 0x17);
		return chars;
	}
	   
	// XORs each character with a five-value repeating key
	private static String decodeString(char[] encodedString) {
		// Rewrites the array in place, one character at a time from index 0 to length minus 1; an
		// empty array skips the loop.
		int loopCount = 0, loopStart = 0; 
		int xorKey;
		for (loopStart = 0, loopCount = encodedString.length; loopCount > loopStart; loopStart++) {
		  xorKey = 0;
		  // The key is chosen by position modulo 5: 0 gives 12, 1 gives 85, 2 gives 48, 3 gives
		  // 126 and 4 gives 23. For example, index 7 gives 7 % 5 = 2, so key 48.
		  switch (loopStart % 5) {
		  case 0:
		    xorKey = 12;
		    break;
		  case 1:
		    xorKey = 85;
		    break;
		  case 2:
		    xorKey = 48;
		    break;
		  case 3:
		    xorKey = 126;
		    break;
		  default:
		    xorKey = 23;
		    break;
		  }
		  // XOR with the same key is its own inverse, so applying this loop twice restores the
		  // input characters.
		  encodedString[loopStart] = ((char) (encodedString[loopStart] ^ xorKey));
		}
		// Interning makes equal results share one String instance from the JVM's pool.
		return new String(encodedString).intern();
	}
}
