/*
 * One shared single-String parameter array; treat its element as fixed.
 */
package com.fenvetra.ee.agent.util.reflect;

public final class ReflectionTypes {

    public static final Class[] SINGLE_STRING = {String.class};

    private ReflectionTypes() {
    }
}
