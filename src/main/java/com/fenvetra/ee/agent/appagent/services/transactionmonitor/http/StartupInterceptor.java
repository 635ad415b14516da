/*
 * Writes one info line with the class and method name from the execution environment as the bound
 * method begins. Only onMethodBegin is overridden, so the method's end is left to
 * AbstractInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Bound to the start method of the server the servlet monitor watches: logs that the start has begun.
 */
public class StartupInterceptor extends AbstractInterceptor {

    private static final Logger logger = Logger.getLogger(StartupInterceptor.class.getName());

    public void onMethodBegin(MethodExecutionEnvironment env) {
        logger.info("server start: " + env.getClassAndMethodName());
    }
}
