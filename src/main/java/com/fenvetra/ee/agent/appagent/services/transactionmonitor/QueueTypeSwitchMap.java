package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Marks an interceptor that hands transactions over between the threads of a work queue. */
public interface QueueTypeSwitchMap {
}
