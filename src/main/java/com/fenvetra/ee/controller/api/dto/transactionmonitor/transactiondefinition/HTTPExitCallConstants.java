/*
 * Enumerates four HTTP exit-call fields: host, port, URI and query string.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum HTTPExitCallConstants {
    HOST, PORT, URI, QUERY_STRING;
}
