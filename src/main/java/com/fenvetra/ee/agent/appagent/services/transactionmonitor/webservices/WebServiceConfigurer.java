package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Marks the classes that register the web service interceptors from the transaction configuration. */
public interface WebServiceConfigurer {
}
