/*
 * Session over an engine in which finish() commits the pending bindings in place of those this
 * session committed before.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A session on the engine: start, add the bindings, finish.
 */
public class BindingSession extends InstrumentationSession {

    public BindingSession(Logger logger, BciEngine engine) {
        super(logger, engine);
    }

    /**
     * Exactly commit(); whatever commit throws passes through unchanged.
     */
    public void finish() {
        commit();
    }
}
