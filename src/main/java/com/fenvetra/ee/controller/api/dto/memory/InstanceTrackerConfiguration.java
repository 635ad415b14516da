/*
 * Mutable bean with a class name and an on/off flag, both with setters. The flag defaults to false
 * and the name to null until they are set.
 */
package com.fenvetra.ee.controller.api.dto.memory;

/**
 * A class whose live instances the controller asks the agent to count, and whether the counting is on.
 */
public class InstanceTrackerConfiguration {

    private String className;
    private boolean enabled;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
