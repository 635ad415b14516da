/*
 * Clears a data array in place so its slots no longer hold the objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Arrays;

/** Lets go of the intercepted call's data a transaction kept, once the transaction no longer needs it. */
public final class IntrospectionDataPool {

    private IntrospectionDataPool() {
    }

    public static void release(Object[] data) {
        // A null array is ignored.
        if (data != null) {
            Arrays.fill(data, null);
        }
    }
}
