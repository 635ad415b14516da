/*
 * A per-thread Boolean store whose initial value is FALSE, so a thread that never set the flag
 * reads false rather than null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

/** Whether calls on the current thread are to be ignored; false until a thread sets it. */
class SuppressionFlag extends ThreadLocalStore<Boolean> {

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
