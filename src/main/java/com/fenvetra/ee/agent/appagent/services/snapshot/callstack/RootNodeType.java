/*
 * The three fixed origins a call graph's root node can have.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * Where the root node of a call graph comes from: the request itself, an interceptor that started it, or a custom entry.
 */
public enum RootNodeType {
    ROOT, INTERCEPTOR, CUSTOM
}
