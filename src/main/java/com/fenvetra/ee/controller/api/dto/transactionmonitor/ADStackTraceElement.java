/*
 * Write-only record of one stack frame: class, method, file and line number, each set separately.
 * The line number defaults to 0 when it is never set.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ADStackTraceElement {
    private String className;
    private String methodName;
    private String fileName;
    private int lineNumber;

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

}
