/*
 * Thin layer over InstrumentationSession whose methods forward straight to the session's own:
 * prepare calls begin, bind calls addBinding, unbind calls remove, and reset calls the session's
 * reset.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the services that bind their interceptors as one session.
 */
public class BaseInstrumenter extends InstrumentationSession {

    public BaseInstrumenter(Logger logger, InstrumentationContext context, boolean retransform) {
        super(logger, context, retransform);
    }

    protected void prepare() {
        begin();
    }

    protected void bind(InterceptorBinding binding) {
        addBinding(binding);
    }

    /** Takes the binding out of the session and the engine. */
    public void unbind(InterceptorBinding binding) {
        remove(binding);
    }

    /** Takes the bindings of the session out of the engine. */
    public static void reset(InstrumentationSession session) {
        // Static, so it can reset any session passed in, not only this instrumenter.
        session.reset();
    }
}
