/*
 * Same shape as MetricAggregator's table but in another order, with implements-interface 2 and
 * inherits-from-class 3, so each table fits only its own switch. Unlisted constants read 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** The case numbers of the class match types in the switch of {@link ExitCallMatcher}; 0 for the types it ignores. */
final class NamedExitCallCollector {
    static final int[] matchTypeCases = new int[POJOMatchType.values().length];

    static {
        matchTypeCases[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        matchTypeCases[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 2;
        matchTypeCases[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 3;
        matchTypeCases[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 4;
    }

    private NamedExitCallCollector() {
    }
}
