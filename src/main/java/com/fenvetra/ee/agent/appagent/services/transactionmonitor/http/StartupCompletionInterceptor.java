/*
 * Writes one info line when the bound method ends, with the class and method name the execution
 * environment reports. Only onMethodEnd is overridden, so nothing extra happens when the method
 * begins.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Bound to the method that ends the start of the server the servlet monitor watches: logs that the start is done.
 */
public class StartupCompletionInterceptor extends AbstractInterceptor {

    private static final Logger logger = Logger.getLogger(StartupCompletionInterceptor.class.getName());

    public void onMethodEnd(MethodExecutionEnvironment env) {
        logger.info("server start completed: " + env.getClassAndMethodName());
    }
}
