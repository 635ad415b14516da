/*
 * Immutable holder read through the getters. It makes no reflective call itself and checks none of
 * its values; the full and short forms are kept side by side for the caller.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * Names a static hook method that the log monitoring calls by reflection: its class, its full form (method name and
 * parameter types), its short form, the first argument both forms are given, and the cache slot of the hook.
 */
public class ConfigGate {

    private final String className;
    private final String methodName;
    private final String argument;
    /**
     * Parameter types of the full form; shortParamTypes holds those of the short form.
     */
    private final Class[] paramTypes;
    private final String shortMethodName;
    private final Class[] shortParamTypes;
    /**
     * The hook's cache slot, stored and returned unchanged.
     */
    private final int slot;

    public ConfigGate(String className, String methodName, String argument, Class[] paramTypes, String shortMethodName,
                      Class[] shortParamTypes, int slot) {
        this.className = className;
        this.methodName = methodName;
        this.argument = argument;
        this.paramTypes = paramTypes;
        this.shortMethodName = shortMethodName;
        this.shortParamTypes = shortParamTypes;
        this.slot = slot;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getArgument() {
        return argument;
    }

    public Class[] getParamTypes() {
        return paramTypes;
    }

    public String getShortMethodName() {
        return shortMethodName;
    }

    public Class[] getShortParamTypes() {
        return shortParamTypes;
    }

    public int getSlot() {
        return slot;
    }
}
