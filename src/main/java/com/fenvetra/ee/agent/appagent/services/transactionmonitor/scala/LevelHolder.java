/*
 * A thread-local integer whose first read on a thread yields ScalaTransactionContext.LEVEL_NONE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** Per-thread detected level of support; LEVEL_NONE until detected. */
final class LevelHolder extends ThreadLocal<Integer> {

    @Override
    protected Integer initialValue() {
        return Integer.valueOf(ScalaTransactionContext.LEVEL_NONE);
    }
}
