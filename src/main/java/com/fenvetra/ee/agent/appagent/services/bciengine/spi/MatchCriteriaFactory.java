/*
 * Static helpers that turn method signatures into method criteria; the aliases all lead to create
 * or forMethod, so a change there reaches every caller.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.List;

/**
 * Method criteria made from method signatures.
 */
public class MatchCriteriaFactory {

    /**
     * Wraps the signature in a MethodDescriptor whose copy constructor copies its lists, so later
     * edits to the signature do not show in the result.
     */
    public static MethodDescriptor create(MethodSignature signature) {
        return new MethodDescriptor(signature);
    }

    public static MethodDescriptor createDescriptor(MethodSignature signature) {
        return create(signature);
    }

    public static MethodSelector create(List<MethodSignature> signatures) {
        return new MethodMatcherList(signatures);
    }

    public static ClassMatcher fromSignature(MethodSignature signature) {
        return forMethod(signature);
    }

    /** Any class, the methods of this signature. */
    public static ClassMatcher forMethod(MethodSignature signature) {
        return new ClassMatcher(null, signature);
    }

    public static ClassMatcher createMatcher(MethodSignature signature) {
        return forMethod(signature);
    }
}
