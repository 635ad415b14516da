/*
 * Rejects any class whose access flags carry the interface or annotation bit. All instances are
 * equal and share one hash, so rules holding different instances still compare equal.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.objectweb.asm.Opcodes;

/**
 * Lets through the classes that have method bodies to rewrite: no interfaces, no annotation types.
 */
public class ByteCodeClassFilter implements ClassFilter, MatchAdvice {

    public boolean matches(ClassInstrumentationEvent event) {
        return (event.getModifiers() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION)) == 0;
    }

    public boolean equals(Object o) {
        return o instanceof ByteCodeClassFilter;
    }

    public int hashCode() {
        return ByteCodeClassFilter.class.hashCode();
    }
}
