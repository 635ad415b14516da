/*
 * Holds a static flags field and a check that treats only the CACHE exit point type as embedded;
 * null or any other type gives false.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class AgentMode {

    public static int flags;

    private AgentMode() {
    }

    /** Whether calls of that exit point type go to a cache running inside this JVM (embedded). */
    public static boolean isEmbeddedMode(TransactionExitPointType exitPointType) {
        return TransactionExitPointType.CACHE == exitPointType;
    }
}
