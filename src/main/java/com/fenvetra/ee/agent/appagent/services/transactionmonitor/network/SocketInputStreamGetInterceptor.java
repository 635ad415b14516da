/*
 * Acts only at method end. If the returned value is an InputStream, it passes that stream's
 * concrete class to SocketRuleApplier for instrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.io.InputStream;

/**
 * Called when a socket hands out its input stream: has the read methods of the stream's class instrumented.
 */
public class SocketInputStreamGetInterceptor extends AbstractPojoEntryPoint {

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int interceptorId) {
        // A null return, for example after a thrown exception, fails instanceof, so nothing is
        // instrumented.
        if (returnValue instanceof InputStream) {
            SocketRuleApplier.getInstance().instrumentSocketInputStreamClass(((InputStream) returnValue).getClass());
        }
    }
}
