/*
 * Lists web-service exit-call fields such as service name, operation and SOAP action.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum WebServiceExitCallConstants {
    SERVICE_NAME, TRANSPORT_URL, OPERATION_NAME, SOAP_ACTION, VENDOR_NAME;
}
