package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;

/**
 * The methods of a service handler that serve a call: every method but constructors and class initialisers.
 */
class ServerRuleMatcher implements MethodSelector {

    public boolean matches(String methodName, String descriptor) {
        return methodName.charAt(0) != '<';
    }
}
