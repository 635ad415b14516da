package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method by name, return type and parameter types.
 */
public class MethodSignatureMatcher extends MethodSignature {

    public MethodSignatureMatcher(String name, String returnType, String[] parameterTypes) {
        super(name, returnType, parameterTypes);
    }
}
