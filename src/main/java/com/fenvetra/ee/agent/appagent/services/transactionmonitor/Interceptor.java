/*
 * An interceptor identified only by its name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** An interceptor of the transaction monitor, known by its name. */
public interface Interceptor {

    String getName();
}
