/*
 * A callback with one invoke method that takes nothing and returns nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public interface KernelCallback {
    void invoke();
}
