package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.BciEngine;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * What differs between the kinds of agent the kernel can run as: the agent {@link AgentBootstrap} loads for the
 * agent type is one of these.
 */
public interface AgentContract {

    String getVersion();

    String getKernelName();

    /**
     * Called when the controller enables the agent.
     */
    void enable(Object state, Logger logger);

    /**
     * Called when the controller disables the agent.
     */
    void disable();

    BciEngine createBciEngine(String host, String port);

    BusinessTransactionType getBusinessTransactionType();

    TransactionEntryPointType getEntryPointType();

    Thread getThread(TransactionContext2 transactionContext);
}
