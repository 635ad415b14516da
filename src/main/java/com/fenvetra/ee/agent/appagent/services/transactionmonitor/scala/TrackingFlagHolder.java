/*
 * A thread-local Boolean that reads FALSE on a thread until that thread sets it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** Whether the current thread is inside a marked Akka call; false until set. */
final class TrackingFlagHolder extends ThreadLocal<Boolean> {

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
