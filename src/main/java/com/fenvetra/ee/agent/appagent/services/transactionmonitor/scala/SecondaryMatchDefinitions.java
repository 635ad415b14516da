/*
 * Exposes one shared instrumentation definition, named after this class and holding an immutable
 * empty set of bindings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;

/**
 * The bindings the Scala registrar installs after those of the exit call definitions: the callers name no class or
 * method for them, so the definition holds none and the engine built on it installs nothing.
 */
public final class SecondaryMatchDefinitions {

    /**
     * The name is the class's fully qualified name, so it stays unique and follows the class if it
     * is renamed.
     */
    public static final InstrumentationDefinition definition = new InstrumentationDefinition(
            SecondaryMatchDefinitions.class.getName(), Collections.<InterceptorBinding>emptySet());

    private SecondaryMatchDefinitions() {
    }
}
