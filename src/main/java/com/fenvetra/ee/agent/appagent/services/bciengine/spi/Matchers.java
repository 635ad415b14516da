/*
 * Returns the signature itself as its method selector, with no wrapping.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class Matchers {

    public static MethodSelector forSignature(MethodSignature signature) {
        return signature;
    }
}
