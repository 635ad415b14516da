package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * The methods of a service handler that serve a call: as for a client stub, every method but constructors and class
 * initialisers.
 */
class ServerRuleMatcher extends StubRuleMatcher {
}
