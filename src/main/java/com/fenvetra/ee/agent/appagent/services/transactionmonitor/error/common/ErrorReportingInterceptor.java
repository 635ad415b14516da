/*
 * Intercepts an error handler method on entry and reports each Throwable argument through the
 * agent context's error reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;

/** An error handler method: the throwables handed to it are reported as errors of the thread's transaction. */
public class ErrorReportingInterceptor extends AbstractInterceptor {

    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
        Object[] params = env.getParamValues();
        // A call without captured parameters reports nothing.
        if (params == null) {
            return;
        }
        for (Object param : params) {
            // Each Throwable argument is reported on its own, so a method taking two throwables
            // reports two events. Throwables the factory ignores reach report as null.
            if (param instanceof Throwable) {
                AgentContext.getInstance().getErrorReporter().report(ErrorEventFactory.create((Throwable) param, null));
            }
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Only method entry matters, so the end callback is turned off.
        return false;
    }
}
