/*
 * Session that installs a whole InstrumentationDefinition at once: initialize, start or install
 * clears pending, adds each of the definition's bindings and commits. Calling it again replaces
 * the earlier set with the definition's current list.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the bindings of an instrumentation definition in the engine as one session.
 */
public class InterceptorEngine extends InstrumentationSession {

    private final InstrumentationDefinition definition;

    public InterceptorEngine(Logger logger, InstrumentationContext context, InstrumentationDefinition definition) {
        super(logger, context);
        this.definition = definition;
    }

    /**
     * Overrides the base initialize, which only begins; start is overridden too, so here both
     * commit as well.
     */
    public void initialize() {
        begin();
        for (InterceptorBinding binding : definition.getBindings()) {
            addBinding(binding);
        }
        commit();
    }

    public void start() {
        initialize();
    }

    public void install() {
        initialize();
    }
}
