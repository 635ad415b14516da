package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * Leaves out abstract handlers, as for client stubs: only a concrete class is called.
 */
class ServerArgumentMatcher extends StubArgumentMatcher {
}
