/*
 * Immutable pairing of a discovery config id with its converted backend rule. Both fields are
 * final and are set once in the constructor.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg.BackendRule;

/**
 * A converted backend rule with the id of the discovery config it came from.
 */
class BackendRuleEntry {
    private final long id;
    private final BackendRule rule;

    BackendRuleEntry(long id, BackendRule rule) {
        this.id = id;
        this.rule = rule;
    }

    long getId() {
        return id;
    }

    BackendRule getRule() {
        return rule;
    }
}
