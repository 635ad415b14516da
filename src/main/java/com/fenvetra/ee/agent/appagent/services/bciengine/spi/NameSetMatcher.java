/*
 * Matches methods whose name is in a set copied at construction, so later changes to the caller's
 * set are ignored; descriptors play no part.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.HashSet;
import java.util.Set;

/**
 * Methods whose name is one of the given names.
 */
public class NameSetMatcher implements MethodSelector {

    private final Set<String> names;

    public NameSetMatcher(Set<String> names) {
        this.names = new HashSet<String>(names);
    }

    public boolean matches(String methodName, String descriptor) {
        return names.contains(methodName);
    }
}
