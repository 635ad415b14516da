/*
 * Lets a caller hold a producer of the attribute value instead of the value itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/** Gives the value to write into an HTTP request attribute. */
public interface HttpValueSource {

    Object getValue();
}
