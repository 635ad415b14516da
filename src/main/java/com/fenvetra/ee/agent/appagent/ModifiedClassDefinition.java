/*
 * Pairs a class name with the bytes it is redefined with.
 */
package com.fenvetra.ee.agent.appagent;

/**
 * A class's name and the bytes it is redefined with.
 */
public class ModifiedClassDefinition {
    private final String className;
    private final byte[] bytes;

    public ModifiedClassDefinition(String className, byte[] bytes) {
        this.className = className;
        this.bytes = bytes;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Returns the array itself, so changes made by a caller show up in this definition.
     */
    public byte[] getBytes() {
        return bytes;
    }
}
