package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The data an interceptor collects from an intercepted call to match and name the transaction it starts.
 */
public abstract class AbstractCallData extends ResettableObject {
}
