/*
 * Describes a JMS map message, marking itself as MAP on construction and reading typed properties
 * from the wrapped message through JmsReflectionHelper. Each typed getter passes a type tag and
 * property name, then casts the returned object to the matching wrapper type, which is unboxed for
 * primitive returns. propertyExists asks the same helper whether the name is present, and toString
 * wraps the base description between a label and a closing bracket.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public class MapMessageInfo extends JmsMessageInfo {
    /**
     * Decoded without the single-character adjustment that the other classes apply first.
     */
    private static final String LABEL = decode("".toCharArray());

    public MapMessageInfo() {
        messageType = MessageType.MAP;
    }

    public boolean getBooleanProperty2(String name) {
        // Unboxing a null result throws NullPointerException, and a value of another type throws
        // ClassCastException; every primitive getter below behaves the same way.
        return (Boolean) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.BOOLEAN, name);
    }

    public byte getByteProperty2(String name) {
        return (Byte) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.BYTE, name);
    }

    public char getCharProperty(String name) {
        return (Character) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.CHARACTER, name);
    }

    public double getDoubleProperty2(String name) {
        return (Double) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.DOUBLE, name);
    }

    public float getFloatProperty2(String name) {
        return (Float) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.FLOAT, name);
    }

    public int getIntProperty2(String name) {
        return (Integer) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.INT, name);
    }

    public long getLongProperty2(String name) {
        return (Long) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.LONG, name);
    }

    public short getShortProperty2(String name) {
        return (Short) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.SHORT, name);
    }

    public String getStringProperty2(String name) {
        // The String getter only casts, so a null result is returned as null rather than throwing.
        return (String) JmsReflectionHelper.getPropertyValueOrEmpty(message, JMSPropertyType.STRING, name);
    }

    public boolean propertyExists(String name) {
        // Lets callers check for a property before using a primitive getter that cannot return
        // null.
        return JmsReflectionHelper.hasProperty(message, name);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LABEL);
        builder.append(super.toString());
        builder.append(']');
        return builder.toString();
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(char[] chars) {
        // The key cycles by index modulo 5.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
