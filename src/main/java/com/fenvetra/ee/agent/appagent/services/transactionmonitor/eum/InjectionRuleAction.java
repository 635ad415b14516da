/*
 * Holds a controller injection rule for a binding; its text form names the rule's instrumentation
 * method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;

/**
 * The injection rule from the controller that a binding of an injection interceptor was made for.
 */
class InjectionRuleAction {

    /**
     * Package-visible and final, so code in this package reads the rule directly.
     */
    final EUMInjectionRule rule;

    InjectionRuleAction(EUMInjectionRule rule) {
        this.rule = rule;
    }

    @Override
    public String toString() {
        return "injection rule " + rule.getInstrumentationMethod();
    }
}
