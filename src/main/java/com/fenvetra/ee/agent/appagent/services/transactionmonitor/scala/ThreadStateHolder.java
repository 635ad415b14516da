/*
 * Gives each thread its own new two-slot array, holding MarkerConstants.markerId first and null
 * second.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class ThreadStateHolder extends ThreadLocal<Object[]> {

    ThreadStateHolder() {
    }

    @Override
    protected Object[] initialValue() {
        return new Object[] { MarkerConstants.markerId, null };
    }
}
