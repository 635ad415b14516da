/*
 * Wraps a backend identity option in a NamingRule, which serves as its exit point property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * Makes the property that resolves one configured backend identity option: a naming rule built from the option.
 */
public final class ExitPointPropertyFactory {

    private ExitPointPropertyFactory() {
    }

    public static ExitPointProperty create(BackendIdentityOption option) {
        // Makes a new rule on each call; nothing is cached, so equal options give distinct
        // objects.
        return new NamingRule(option);
    }
}
