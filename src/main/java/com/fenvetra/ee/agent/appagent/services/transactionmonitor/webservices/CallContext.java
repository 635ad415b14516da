/*
 * Maps each POJOMatchType ordinal to a small case number so a switch can branch on it. The array
 * is sized from values(), so a newly added constant reads 0 until it is mapped here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** The case numbers of the class match types in the switch of {@link WebServiceMatchRegistrar}; 0 for the others. */
final class CallContext {
    static final int[] matchTypeIndex = new int[POJOMatchType.values().length];
    static {
        matchTypeIndex[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        matchTypeIndex[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 2;
        matchTypeIndex[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        matchTypeIndex[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 4;
    }
    private CallContext() {
    }
}
