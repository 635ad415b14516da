/*
 * Adds nothing of its own: the logger and core context go unchanged to InstrumentationSession,
 * whose behaviour this manager uses as it is.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciCoreContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The configured method interceptors, replaced as a whole: clear, add the methods, apply.
 */
public class PojoInterceptorManager extends InstrumentationSession {

    public PojoInterceptorManager(Logger logger, BciCoreContext context) {
        super(logger, context);
    }
}
