/*
 * Sorts service endpoint definitions so that those whose rule is excluded come before all the
 * others.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.Comparator;

/** Orders the service endpoint rules so that the excluding rules are tried first; others keep their order. */
class RuleComparator implements Comparator<CustomMatchPointDefinition> {

    public int compare(CustomMatchPointDefinition a, CustomMatchPointDefinition b) {
        // Negating puts excluding rules first, since false orders before true; two of the same
        // kind compare as 0, which a stable sort such as Collections.sort leaves in order.
        return Boolean.compare(!isExcluding(a), !isExcluding(b));
    }

    private static boolean isExcluding(CustomMatchPointDefinition definition) {
        IMatchPointRule rule = definition.getMatchPointRule();
        // A definition without a rule counts as not excluding.
        return rule != null && rule.isExcluded();
    }
}
