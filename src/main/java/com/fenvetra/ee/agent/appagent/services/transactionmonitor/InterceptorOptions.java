/*
 * Mutable bean of naming and counting options. Until a setter runs, each field holds Java's
 * default of null, 0 or false, so a new instance is disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** How an interceptor bound from the configuration names and counts what it intercepts. */
public class InterceptorOptions {

    /**
     * Fields are neither synchronized nor volatile, so a value set on one thread is only sure to
     * be seen on another after some other synchronization.
     */
    private String label;
    private int level;
    private boolean resolveName;
    private CountedLabel countedLabel;
    private String asyncCallType;
    private int callType;
    private boolean enabled;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isResolveName() {
        return resolveName;
    }

    public void setResolveName(boolean resolveName) {
        this.resolveName = resolveName;
    }

    public void setCountedLabel(CountedLabel countedLabel) {
        this.countedLabel = countedLabel;
    }

    public void setAsyncCallType(String asyncCallType) {
        this.asyncCallType = asyncCallType;
    }

    /**
     * Returns the value stored by setCallType, even though the getter and setter names differ.
     */
    public int getType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
