/*
 * Declares per-endpoint tracking state: a counter lookup, whether an endpoint is tracked, and
 * whether a transaction context matches. It also holds call, error, slow and stall counts that can
 * be read and set, a priority, an associated AbstractMonitor and an active flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMonitor;

/**
 * Interface for tracking and updating service endpoint state.
 */
public interface ServiceEndpointState
{
    Long getEndpointCounter(ServiceEndpoint endpoint);

    /**
     * Unlike getEndpointCounter, this setter takes no endpoint argument.
     */
    void setEndpointCounter(Long value);

    boolean isTracked(ServiceEndpoint endpoint);

    boolean matches(TransactionContext transactionContext);

    int getCallCount();

    void setCallCount(int i);

    int getErrorCount();

    void setErrorCount(int i);

    int getSlowCount();

    void setSlowCount(int i);

    int getStallCount();

    void setStallCount(int i);

    int getPriority();         

    AbstractMonitor getMonitor();

    boolean isActive();

    void setActive(boolean active);
}
