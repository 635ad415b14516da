/*
 * Installs a debug trace over statement execution. It first registers a TracingInterceptor
 * instance, then binds that interceptor class, in a single instrumentation session, to the
 * EXECUTE_METHOD, EXECUTE_QUERY_METHOD and EXECUTE_BATCH_METHOD methods of STATEMENT_CLASS.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TracingInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Traces the statement executions of every JDBC driver while debugging: TracingInterceptor logs each call of an
 * execute method of a statement class with its thread and stack.
 */
final class StatementTracer
{
    private static final Logger log = Logger.getLogger(StatementTracer.class);

    private StatementTracer() {
    }

    static void instrument(InstrumentationContext context)
    {
        // The instance is registered before the session begins; the binding below names the
        // interceptor only by its class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TracingInterceptor());
        InstrumentationSession session = new InstrumentationSession(log, context);
        try {
            // begin, addBinding and commit must run in this order. A BciEngineException from any
            // step skips the rest and is only logged, so tracing stays off without failing the
            // caller.
            session.begin();
            session.addBinding(new InterceptorBinding(new ClassFilterChain(JdbcSignatureDefinitions.STATEMENT_CLASS,
                    new String[] { JdbcSignatureDefinitions.EXECUTE_METHOD, JdbcSignatureDefinitions.EXECUTE_QUERY_METHOD,
                            JdbcSignatureDefinitions.EXECUTE_BATCH_METHOD }), TracingInterceptor.class));
            session.commit();
        } catch (BciEngineException e) {
            e.log(log, StatementTracer.class.getSimpleName());
        }
    }
}
