/*
 * A MethodSignature subtype; its copy constructor takes over the other signature's names, types
 * and any descriptor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method by name, return type and parameter types, in whatever class.
 */
public class MethodDescriptor extends MethodSignature {

    public MethodDescriptor(String name, String returnType, String[] parameterTypes) {
        super(name, returnType, parameterTypes);
    }

    public MethodDescriptor(MethodSignature signature) {
        super(signature);
    }
}
