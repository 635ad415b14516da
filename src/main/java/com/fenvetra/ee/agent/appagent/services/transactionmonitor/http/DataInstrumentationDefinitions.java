/*
 * Supplies one constant definition and cannot be instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;

/**
 * The bindings the HTTP exit service installs after its activity bindings: the callers name no class or method
 * for them, so the definition holds none and the engine built on it installs nothing.
 */
public final class DataInstrumentationDefinitions {

    /**
     * Named by this class's fully qualified name; the empty set is immutable, so no binding can be
     * added through it.
     */
    public static final InstrumentationDefinition DEFINITION = new InstrumentationDefinition(
            DataInstrumentationDefinitions.class.getName(), Collections.<InterceptorBinding>emptySet());

    private DataInstrumentationDefinitions() {
    }
}
