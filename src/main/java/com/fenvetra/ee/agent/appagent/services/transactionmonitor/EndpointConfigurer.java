/*
 * Turns a comma separated list of class names into Spring bean entry bindings, built within one
 * instrumentation session. The static configSpec seeds each new instance, and setConfigSpec then
 * changes only that instance's list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Binds the Spring bean entry interceptor to the bean classes that the endpoint property of the Spring bean monitor
 * names, a comma separated list of class names. The value set before the monitor started is {@link #configSpec}.
 */
class EndpointConfigurer {
    private static final Logger logger = Logger.getLogger(EndpointConfigurer.class);

    /**
     * Static and volatile, so a value set before any instance exists is picked up by the
     * constructor.
     */
    static volatile String configSpec;

    private final InstrumentationSession session;
    private volatile String spec;

    EndpointConfigurer(InstrumentationContext context) {
        this.session = new InstrumentationSession(logger, context);
        this.spec = configSpec;
    }

    void setConfigSpec(String spec) {
        this.spec = spec;
    }

    /** Puts the bindings for the classes the property names now in place of those made before. */
    void instrument() {
        try {
            session.begin();
            // Each listed class gets one binding that matches
            // SpringBeanResolveInterceptor.METHOD_MATCH.
            for (String className : StringUtils.splitToList(spec)) {
                MethodMatcher2 matcher = new MethodMatcher2(className, SpringBeanResolveInterceptor.METHOD_MATCH);
                session.addBinding(new InterceptorBinding(matcher, SpringBeanTransactionMonitor.class));
            }
            session.commit();
        } catch (BciEngineException e) {
            // A session failure is logged under this class's simple name and not rethrown.
            e.log(logger, getClass().getSimpleName());
        }
    }
}
