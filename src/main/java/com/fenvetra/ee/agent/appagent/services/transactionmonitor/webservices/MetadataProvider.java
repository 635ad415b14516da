package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the names of an intercepted web service (service, operation, endpoint) from the objects of the call.
 * A provider that cannot supply a value throws UnsupportedOperationException, which the call data handles.
 */
public interface MetadataProvider {
    default String getApplicationName() {
        throw new UnsupportedOperationException();
    }

    default String getTierName() {
        throw new UnsupportedOperationException();
    }

    default String getNodeName() {
        throw new UnsupportedOperationException();
    }

    default String getErrorMessage() {
        throw new UnsupportedOperationException();
    }

    default String getRequestPath() {
        throw new UnsupportedOperationException();
    }

    default String getResolvedValue() {
        throw new UnsupportedOperationException();
    }

    default String getOperationName() {
        throw new UnsupportedOperationException();
    }

    default String getResourceName() {
        throw new UnsupportedOperationException();
    }
}
