/*
 * Plain descending comparator over rule priority.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/** Orders backend discovery rules by priority, highest first, the order they are evaluated in. */
class ConfigComparator implements Comparator<BackendDiscoveryRule> {

    public int compare(BackendDiscoveryRule a, BackendDiscoveryRule b) {
        // Compares b against a to reverse the order: priorities 5 and 2 give -1, so 5 sorts first.
        return b.getPriority() < a.getPriority() ? -1 : (b.getPriority() == a.getPriority() ? 0 : 1);
    }
}
