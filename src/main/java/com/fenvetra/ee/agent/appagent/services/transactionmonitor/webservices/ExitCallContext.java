package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** What an intercepted web service call tells about itself, read from the invoked objects. */
public interface ExitCallContext {
}
