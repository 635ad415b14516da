/*
 * Starts the RMI exit point against a new engine, then collects the interceptor class of every
 * resulting binding into a set. It checks that each expected interceptor, including the JRMP exit
 * interceptor and the transaction continuation interceptor, is bound. Only presence is checked, so
 * binding order, duplicates and extra bindings do not affect the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContinuationInterceptor;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertTrue;

/** The kernel's RMI exit point runs the first-commit rule registrar when the transaction monitor starts. */
public class RmiExitPointTest {

    @Test
    public void startBindsTheRegistrarsInterceptorsAndTheJrmpExitInterceptor() {
        BciEngineService engine = new BciEngineService(null);
        // The second argument to start is passed as null; only the engine is supplied.
        new RmiExitPoint().start(engine, null);
        // A set, so a class bound more than once counts once.
        Set<Class<?>> bound = new HashSet<Class<?>>();
        for (InterceptorBinding binding : engine.getBindings()) {
            bound.add(binding.getInterceptorClass());
        }
        assertTrue(bound.contains(RmiClientInterceptor.class));
        assertTrue(bound.contains(RmiStubCorrelationHandler.class));
        assertTrue(bound.contains(CorbaCorrelationHandler.class));
        assertTrue(bound.contains(RmiRemoteAddressResolver.class));
        assertTrue(bound.contains(WlsIiopServerCorrelationInterceptor.class));
        assertTrue(bound.contains(TransactionContinuationInterceptor.class));
        assertTrue(bound.contains(RmiClientCorrelationInterceptor.class));
        assertTrue(bound.contains(JrmpExitPointInterceptor.class));
    }
}
