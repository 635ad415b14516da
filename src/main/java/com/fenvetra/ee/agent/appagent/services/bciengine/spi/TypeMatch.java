/*
 * A MethodSignature built from name, return type and parameter types, with nothing more.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method by name, return type and parameter types.
 */
public class TypeMatch extends MethodSignature {

    public TypeMatch(String name, String returnType, String[] parameterTypes) {
        super(name, returnType, parameterTypes);
    }
}
