/*
 * Excludes abstract classes from instrumentation by testing the abstract bit of the class
 * modifiers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;

import org.objectweb.asm.Opcodes;

/**
 * Leaves out abstract stubs: only a concrete class is called.
 */
class StubArgumentMatcher extends ClassMatcher {

    @Override
    public boolean isInstrumentable(ClassInfo classInfo) {
        // The class info must be a ClassInstrumentationEvent, or the cast throws a
        // ClassCastException.
        return (((ClassInstrumentationEvent) classInfo).getModifiers() & Opcodes.ACC_ABSTRACT) == 0;
    }
}
