/*
 * The body kinds a message content rule can test for.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

public enum MessageType {
    MAP, TEXT, OBJECT;
}
