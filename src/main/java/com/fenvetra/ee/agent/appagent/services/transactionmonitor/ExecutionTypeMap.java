/*
 * Maps each POJO match type's ordinal to a small case number, in a lookup table filled once when
 * the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** The case numbers of the class match types in the switch of {@link InvocationMatcher}; 0 for the others. */
final class ExecutionTypeMap {
    /**
     * Sized from the enum so every ordinal is a valid index; unlisted types keep Java's default 0,
     * while the slot of INHERITS_FROM_CLASS, for example, holds 2.
     */
    static final int[] ordinals = new int[POJOMatchType.values().length];

    static {
        ordinals[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        ordinals[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 2;
        ordinals[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 3;
        ordinals[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 4;
    }

    private ExecutionTypeMap() {
    }
}
