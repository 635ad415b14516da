/*
 * Holds a field's name and JVM type descriptor, and turns the descriptor into a Java type name
 * with ASM.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.objectweb.asm.Type;

/**
 * A field declared by a class being loaded.
 */
public class FieldInfo {

    private final String name;
    private final String descriptor;

    public FieldInfo(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getTypeName() {
        // For example, "I" gives "int" and "[Ljava/lang/String;" gives "java.lang.String[]".
        return Type.getType(descriptor).getClassName();
    }
}
