/*
 * Subclasses give the highest index, and isValidIndex accepts 0 up to it inclusive: with a maximum
 * of 3, index 3 passes and 4 or -1 fail.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;

/**
 * Counts kept per instrumentation index, from 0 up to the highest index the subclass keeps counts for.
 */
abstract class CollectionFactory implements ErrorSubsystem {

    public abstract short getMaxIndex();

    protected boolean isValidIndex(int index) {
        return index >= 0 && index <= getMaxIndex();
    }
}
