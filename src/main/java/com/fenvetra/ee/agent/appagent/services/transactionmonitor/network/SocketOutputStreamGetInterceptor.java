/*
 * Acts only at method end. If the returned value is an OutputStream, it passes that stream's
 * concrete class to SocketRuleApplier for instrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.io.OutputStream;

/**
 * Called when a socket hands out its output stream: has the write methods of the stream's class instrumented.
 */
public class SocketOutputStreamGetInterceptor extends AbstractPojoEntryPoint {

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int interceptorId) {
        // A null return, for example after a thrown exception, fails instanceof, so nothing is
        // instrumented.
        if (returnValue instanceof OutputStream) {
            SocketRuleApplier.getInstance().instrumentSocketOutputStreamClass(((OutputStream) returnValue).getClass());
        }
    }
}
