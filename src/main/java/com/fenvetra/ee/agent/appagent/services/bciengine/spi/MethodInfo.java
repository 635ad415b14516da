/*
 * Immutable pair of a method's name and descriptor string, read back unchanged through its
 * getters.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method of a class being loaded, by name and JVM descriptor.
 */
public class MethodInfo {

    private final String name;
    private final String descriptor;

    public MethodInfo(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
