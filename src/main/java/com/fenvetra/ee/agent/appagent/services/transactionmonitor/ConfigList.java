/*
 * Exposes a given rule list as an exit call configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;

import java.util.List;

/** The backend discovery rules of one exit point type, as its handler is configured with them. */
class ConfigList implements ExitCallConfiguration {

    private final List<BackendDiscoveryRule> rules;

    ConfigList(List<BackendDiscoveryRule> rules) {
        // Stores the reference itself, so later changes to the list show through getRules.
        this.rules = rules;
    }

    public List<BackendDiscoveryRule> getRules() {
        return rules;
    }
}
