/*
 * Lets a subclass for a web service stack register its servlet-style classes with the bytecode
 * instrumentation engine, so that ServletInterceptor runs on their methods. Subclasses call
 * addPointcut for one named method or addServletPaths for whole classes. Each match is committed
 * in a new instrumentation session built from the shared context and the subclass's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the set-ups of web service stacks whose classes serve requests as servlets: binds the servlet entry point
 * to those classes.
 */
public abstract class AbstractServletInterceptor {
    /**
     * The instrumentation context from which each new session is built, set once in the
     * constructor.
     */
    private final InstrumentationContext context;

    protected AbstractServletInterceptor(InstrumentationContext context) {
        this.context = context;
    }

    /**
     * The logger handed to every instrumentation session this class opens.
     */
    protected abstract Logger getLogger();

    /** Binds the servlet entry point to the method of that class. */
    protected void addPointcut(String className, String methodName) throws BciEngineException {
        // Both the class name and the method name must match exactly, with no pattern matching.
        bind(new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, className),
                new StringMatch(StringMatchType.EQUALS, methodName)));
    }

    /** Binds the servlet entry point to every method of those classes. */
    protected void addServletPaths(String... classNames) throws BciEngineException {
        for (String className : classNames) {
            // Each class is bound in its own session. A BciEngineException on one class leaves the
            // earlier classes committed and skips the remaining ones.
            bind(new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, className)));
        }
    }

    private void bind(MethodMatcher2 matcher) throws BciEngineException {
        InstrumentationSession session = new InstrumentationSession(getLogger(), context);
        session.begin();
        session.addBinding(new InterceptorBinding(matcher, ServletInterceptor.class));
        session.commit();
    }
}
