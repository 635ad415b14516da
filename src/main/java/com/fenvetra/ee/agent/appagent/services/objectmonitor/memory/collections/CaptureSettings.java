package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;

/**
 * The methods collection capture instruments: the constructors, the other methods, or both (never the static
 * initializer).
 */
public class CaptureSettings implements MethodSelector {

    private final boolean constructors;
    private final boolean methods;

    public CaptureSettings(boolean constructors, boolean methods) {
        this.constructors = constructors;
        this.methods = methods;
    }

    public boolean matches(String methodName, String descriptor) {
        // For example, (false, true) accepts put and rejects <init> and <clinit>, while (true,
        // false) accepts only <init>.
        return "<init>".equals(methodName) ? constructors : methods && !"<clinit>".equals(methodName);
    }

    /**
     * Value object compared by its two switches, so equal settings can stand in for each other.
     */
    public boolean equals(Object o) {
        return o instanceof CaptureSettings && ((CaptureSettings) o).constructors == constructors
                && ((CaptureSettings) o).methods == methods;
    }

    public int hashCode() {
        // Each of the four switch combinations gets its own hash from 0 to 3, consistent with
        // equals.
        return (constructors ? 2 : 0) + (methods ? 1 : 0);
    }
}
