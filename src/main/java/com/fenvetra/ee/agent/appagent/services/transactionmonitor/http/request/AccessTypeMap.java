/*
 * Builds a static lookup table once, at class initialization, from AccessType ordinals to switch
 * case numbers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.WrappedServletRequestParamSafetyTester.AccessType;

/** The case number an access type takes in the access path's switch: 1 for a field, 2 for a method. */
final class AccessTypeMap {
    /**
     * Indexed by ordinal and sized from values(). Any constant without an entry keeps the int
     * array default of 0.
     */
    static final int[] ordinals = new int[AccessType.values().length];

    static {
        ordinals[AccessType.FIELD.ordinal()] = 1;
        ordinals[AccessType.METHOD.ordinal()] = 2;
    }

    private AccessTypeMap() {
    }
}
