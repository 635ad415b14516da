/*
 * Passes its logger and engine context straight to InstrumentationSession and adds no behaviour,
 * so registration works exactly as that session class does.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registers interception points with the engine as one session.
 */
public class MatchPointRegistrar extends InstrumentationSession {

    public MatchPointRegistrar(Logger logger, InstrumentationContext context) {
        super(logger, context);
    }
}
