/*
 * A MethodSignature built as a copy of another signature.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The methods of a signature.
 */
public class SignatureMatcher extends MethodSignature {

    public SignatureMatcher(MethodSignature signature) {
        super(signature);
    }
}
