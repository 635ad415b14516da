/*
 * One shared parameter-type array for a single String parameter; treat it as read-only.
 */
package com.fenvetra.ee.agent.util.reflect;

public final class ParameterTypes {

    public static final Class[] SINGLE_STRING = {String.class};

    private ParameterTypes() {
    }
}
