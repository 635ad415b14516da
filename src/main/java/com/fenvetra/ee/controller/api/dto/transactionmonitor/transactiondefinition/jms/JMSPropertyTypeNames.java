/*
 * Turns a property type into its enum name with only the first letter kept upper case, so names
 * can be joined into accessor names.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

public class JMSPropertyTypeNames {
    /** The type's name as it stands in the JMS message accessors: INT gives Int. */
    public static String nameOf(JMSPropertyType type) {
        String n = type.name();
        // For BOOLEAN this gives "B" plus "oolean", which is Boolean; a null type throws
        // NullPointerException at type.name().
        return n.charAt(0) + n.substring(1).toLowerCase();
    }
}
