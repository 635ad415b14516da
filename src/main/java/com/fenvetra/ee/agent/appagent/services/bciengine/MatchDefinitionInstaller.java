/*
 * Adds nothing to its superclass: the logger, engine context and match definition go unchanged to
 * InterceptorEngine, which does all of the installing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the bindings of a match definition in the engine as one session.
 */
public class MatchDefinitionInstaller extends InterceptorEngine {

    public MatchDefinitionInstaller(Logger logger, InstrumentationContext context, InstrumentationDefinition definition) {
        super(logger, context, definition);
    }
}
