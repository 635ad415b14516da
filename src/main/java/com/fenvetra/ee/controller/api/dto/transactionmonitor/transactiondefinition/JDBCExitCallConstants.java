/*
 * Lists the JDBC exit-call fields: schema, vendor, host, port, major version and URL.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum JDBCExitCallConstants {
    SCHEMA, VENDOR, HOST, PORT, MAJOR_VERSION, URL;
}
