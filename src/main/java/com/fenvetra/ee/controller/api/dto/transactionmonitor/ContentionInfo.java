/*
 * Records one lock contention event: the lock name, the owning thread, the class, method and line
 * where it happened, and its start and end times as longs. CallElement.addBlockingInfo collects
 * these per call.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ContentionInfo {
    private String lockName;
    private String threadOwner;
    /**
     * Units are not fixed by this class. Start and end both default to 0 until set, so an unset
     * end reads as 0.
     */
    private long startTime;
    private String className;
    private String methodName;
    private int lineNumber;
    private long endTime;

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getThreadOwner() {
        return threadOwner;
    }

    public void setThreadOwner(String threadOwner) {
        this.threadOwner = threadOwner;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

}
