/*
 * Sorts backend rules for matching through one shared stateless comparator: by rule priority,
 * highest first, then by ascending id.
 */
package com.appdynamics.ee.agent.proxy;

import java.util.Comparator;

/**
 * Orders backend rules by priority, highest first, and rules of equal priority by config id.
 */
final class RuleComparator implements Comparator<BackendRuleEntry> {
    private static final RuleComparator instance = new RuleComparator();

    static RuleComparator getInstance() {
        return instance;
    }

    private RuleComparator() {
    }

    @Override
    public int compare(BackendRuleEntry a, BackendRuleEntry b) {
        // The arguments are swapped to sort descending: for priorities 5 and 3 the call returns
        // Integer.compare(3, 5) = -1, so 5 comes first.
        int byPriority = Integer.compare(b.getRule().getPriority(), a.getRule().getPriority());
        // Ids decide ties, so rules of equal priority always come out in the same order.
        return byPriority != 0 ? byPriority : Long.compare(a.getId(), b.getId());
    }
}
