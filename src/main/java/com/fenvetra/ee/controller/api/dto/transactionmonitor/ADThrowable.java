/*
 * Write-only record of a throwable: its class name and its stack frames as an array of
 * ADStackTraceElement.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ADThrowable {
    private ADStackTraceElement[] adStackTraceElements;
    private String className;

    public void setAdStackTraceElements(ADStackTraceElement[] adStackTraceElements) {
        this.adStackTraceElements = adStackTraceElements;
    }

    public void setClassName(String className) {
        this.className = className;
    }

}
