/*
 * Matches on the first character of the method name alone; the descriptor plays no part in the
 * decision.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;

/**
 * The methods of a client stub that make a call to the service: every method but constructors and class initialisers.
 */
class StubRuleMatcher implements MethodSelector {

    public boolean matches(String methodName, String descriptor) {
        return methodName.charAt(0) != '<';
    }
}
