package com.fenvetra.ee.agent.resolver;

/** A resolution of the node's names still under way (pending) or finished (complete). */
public interface ResolverCallback {

    boolean isPending();

    boolean isComplete();
}
