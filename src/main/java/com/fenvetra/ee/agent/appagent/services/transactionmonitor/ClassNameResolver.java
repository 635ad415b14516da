/*
 * One static helper; a null name passes through unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The stable name of a class: its name without the suffix of a generated subclass ({@code $$...}). */
public final class ClassNameResolver {

    private ClassNameResolver() {
    }

    public static String resolve(String className) {
        if (className == null) {
            return null;
        }
        int generated = className.indexOf("$$");
        // The marker must come after index 0, so "Foo$$Proxy" becomes "Foo" while "$$Foo" stays
        // whole.
        return generated > 0 ? className.substring(0, generated) : className;
    }
}
