package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/** A periodic task that ends transactions left open too long, with its timeouts read from service properties. */
public interface TransactionReaper extends AgentRunnable, ServicePropertyListener {
}
