/*
 * Helpers for naming a matched call. findNamingRule looks up the interceptor by id in the engine
 * config and picks the binding that carries InterceptorOptions. buildName passes those options,
 * together with the call's object, class, method and arguments, to the configurator to make the
 * transaction name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorOptions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorConfigurator;

/**
 * The custom naming of a matched call: the binding of the matching interceptor that carries the naming options the
 * agent configuration gave its rule, and the name those options make of the call.
 */
final class NamingRuleHelper {

    private NamingRuleHelper() {
    }

    /** @return the binding of the interceptor whose options name the call, or null when it has none */
    static InterceptorBinding findNamingRule(BciEngineConfig config, int interceptorId) {
        // The first binding, in getBindings order, whose options are InterceptorOptions wins.
        // Bindings with other options, or with null options, are skipped because instanceof is
        // false for null.
        for (InterceptorBinding binding : config.getInterceptor(interceptorId).getBindings()) {
            if (binding.getOptions() instanceof InterceptorOptions) {
                return binding;
            }
        }
        return null;
    }

    static String buildName(Object invokedObject, String className, String methodName, Object[] paramValues,
                            Object namingConfig) {
        // namingConfig must be InterceptorOptions or null; anything else makes the cast throw
        // ClassCastException.
        return TransactionMonitorConfigurator.getTransactionName(invokedObject, className, methodName, paramValues,
                (InterceptorOptions) namingConfig);
    }
}
