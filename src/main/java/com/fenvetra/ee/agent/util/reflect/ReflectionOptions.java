/*
 * One shared parameter array for a String followed by an Object; treat it as read-only.
 */
package com.fenvetra.ee.agent.util.reflect;

public final class ReflectionOptions {

    public static final Class[] INVOKE_FLAGS = {String.class, Object.class};

    private ReflectionOptions() {
    }
}
