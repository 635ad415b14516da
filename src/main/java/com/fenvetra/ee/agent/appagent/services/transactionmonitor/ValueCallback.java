/*
 * Callback that receives a value together with a string mark.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface ValueCallback {
    void onValue(Object value, String mark);
}
