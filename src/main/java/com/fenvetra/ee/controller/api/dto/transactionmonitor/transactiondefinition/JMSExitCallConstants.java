/*
 * Lists the JMS exit-call fields: destination name and type, vendor, host, port and major version.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum JMSExitCallConstants {
    DESTINATION_NAME, DESTINATION_TYPE, VENDOR, HOST, PORT, MAJOR_VERSION;
}
