package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of an intercepted web service (service, operation, endpoint) from the objects of the call. */
public interface MetadataProvider {
}
