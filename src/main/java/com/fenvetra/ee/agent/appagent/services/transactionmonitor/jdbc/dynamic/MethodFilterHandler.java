/*
 * Accepts every method name that does not start with '<', which leaves out <init> and <clinit>. A
 * null name is rejected.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;

/** The methods a class is watched on until it is known: every method but constructors and class initialisers. */
class MethodFilterHandler implements MethodSelector {

    public boolean matches(String methodName, String descriptor) {
        return methodName != null && !methodName.startsWith("<");
    }
}
