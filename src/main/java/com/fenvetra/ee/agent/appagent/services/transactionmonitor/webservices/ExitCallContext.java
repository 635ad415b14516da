/*
 * Defines the names of a web service call. The generic primary, secondary and tertiary names and
 * the identity and property values default to the service name, transport URL, operation name and
 * secondary value, so an implementation needs only the two abstract getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** What an intercepted web service call tells about itself, read from the invoked objects. */
public interface ExitCallContext {

    String getServiceName();

    String getOperationName();

    /** Not every kind of call carries a transport URL; null when unknown. */
    default String getTransportUrl() {
        return null;
    }

    /** The SOAP action or request type where the call carries one; null when unknown. */
    default String getSecondaryValue() {
        return null;
    }

    default String getPrimaryName() {
        return getServiceName();
    }

    default String getSecondaryName() {
        return getTransportUrl();
    }

    default String getTertiaryName() {
        return getOperationName();
    }

    default String getIdentityValue() {
        return getOperationName();
    }

    default String getPropertyValue() {
        return getSecondaryValue();
    }
}
