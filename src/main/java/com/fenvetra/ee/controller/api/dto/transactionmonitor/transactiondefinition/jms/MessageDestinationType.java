/*
 * The kinds of destination a message rule can name.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

public enum MessageDestinationType {
    UNKNOWN, QUEUE, TOPIC;
}
