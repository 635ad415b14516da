/*
 * Mutable holder for the name of the interceptor that began a transaction, written through its one
 * setter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** What a transaction notes of the entry point that started it. */
public class EntryPointInfo {

    private String interceptorName;

    public void setInterceptorName(String interceptorName) {
        this.interceptorName = interceptorName;
    }
}
