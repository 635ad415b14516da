/*
 * The value types a message property can have, named in the style of the message property
 * accessors.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

public enum JMSPropertyType {
    STRING, BOOLEAN, BYTE, DOUBLE, FLOAT, INT, LONG, OBJECT, SHORT, CHARACTER;
}
