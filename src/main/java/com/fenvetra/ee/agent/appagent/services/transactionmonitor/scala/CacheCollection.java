/*
 * Adds two fixed binding lists to an interceptor registry, one in registerEarly and one in
 * registerLate; both are shared immutable empty lists, so each call hands the registry nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;
import java.util.List;

/**
 * The bindings {@link TransactionDefinitionRegistrar} adds to the registry before its own (early) and after them
 * (late): the callers name no class or method for them, so both lists are empty and nothing is added.
 */
final class CacheCollection
{
    /**
     * Collections.emptyList rejects additions, so these lists stay empty at run time.
     */
    private static final List<InterceptorBinding> early = Collections.emptyList();
    private static final List<InterceptorBinding> late = Collections.emptyList();

    private CacheCollection()
    {
    }

    static void registerEarly(InterceptorRegistry registry)
    {
        registry.addInterceptorBindings(early);
    }

    static void registerLate(InterceptorRegistry registry)
    {
        registry.addInterceptorBindings(late);
    }
}
