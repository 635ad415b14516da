/*
 * Wraps a list of bindings as an array copied at construction; getBindings returns that array
 * itself, so changes to its elements are seen by later callers.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.List;

/**
 * The bindings through which one interceptor id is bound, e.g. for an interceptor to find the
 * configuration its bindings carry.
 */
public class InterceptorEntry {

    private final InterceptorBinding[] bindings;

    public InterceptorEntry(List<InterceptorBinding> bindings) {
        // An empty list gives an empty array, never null.
        this.bindings = bindings.toArray(new InterceptorBinding[0]);
    }

    public InterceptorBinding[] getBindings() {
        return bindings;
    }
}
