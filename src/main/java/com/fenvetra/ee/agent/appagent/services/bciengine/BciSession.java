/*
 * Session over an interception context; all session behaviour is inherited unchanged from
 * InstrumentationSession.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A session on the engine held as an {@link InterceptionContext}.
 */
public class BciSession extends InstrumentationSession {

    public BciSession(Logger logger, InterceptionContext context) {
        // The cast throws ClassCastException at construction if the given context does not also
        // implement InstrumentationContext.
        super(logger, (InstrumentationContext) context);
    }
}
