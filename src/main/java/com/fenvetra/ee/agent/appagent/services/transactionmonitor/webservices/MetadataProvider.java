/*
 * An implementation overrides just the names its stack can read, and every other accessor throws.
 * A caller must therefore be ready for UnsupportedOperationException on any of the six names,
 * including the tier, namespace and request path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the names of an intercepted web service (service, operation, endpoint) from the objects of the call.
 * A provider that cannot supply a value throws UnsupportedOperationException, which the call data handles.
 */
public interface MetadataProvider {
    default String getServiceName() {
        throw new UnsupportedOperationException();
    }

    default String getTierName() {
        throw new UnsupportedOperationException();
    }

    default String getOperationName() {
        throw new UnsupportedOperationException();
    }

    default String getNamespace() {
        throw new UnsupportedOperationException();
    }

    default String getRequestPath() {
        throw new UnsupportedOperationException();
    }

    default String getSecondaryName() {
        throw new UnsupportedOperationException();
    }
}
