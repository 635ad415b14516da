/*
 * Checks the matchers that MatcherFactory builds from a POJO match type, a class name and a method
 * name. It covers which classes each match type selects, how a parameter list narrows the methods,
 * and how a class filter is applied. Classes are read into ASM ClassReaders straight from their
 * class files, so matching works on the superclass, interfaces and annotations recorded in the
 * class file.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.Test;
import org.objectweb.asm.ClassReader;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MatcherFactoryTest {

    /**
     * Deprecated has runtime retention, so the class file of Base records the annotation.
     */
    @Deprecated
    public static class Base {
    }

    public static class Sub extends Base implements Runnable {
        public void run() {
        }

        public void run(int times) {
        }
    }

    private static ClassInstrumentationEvent event(Class<?> c) throws IOException {
        // ClassReader(String) reads the class file of that name as a resource of the system class
        // loader.
        return new ClassInstrumentationEvent(new ClassReader(c.getName()), c.getClassLoader());
    }

    @Test
    public void matchTypeSelectsClassesByNameSuperclassInterfaceOrAnnotation() throws IOException {
        ClassInstrumentationEvent sub = event(Sub.class);
        ClassInstrumentationEvent base = event(Base.class);
        assertTrue(MatcherFactory.createMatcher(POJOMatchType.MATCHES_CLASS, Sub.class.getName(), "run", null).matches(sub));
        assertFalse(MatcherFactory.createMatcher(POJOMatchType.MATCHES_CLASS, Sub.class.getName(), "run", null).matches(base));
        // INHERITS_FROM_CLASS takes subclasses of Base but not Base itself.
        assertTrue(MatcherFactory.createMatcher(POJOMatchType.INHERITS_FROM_CLASS, Base.class.getName(), "run", null).matches(sub));
        assertFalse(MatcherFactory.createMatcher(POJOMatchType.INHERITS_FROM_CLASS, Base.class.getName(), "run", null).matches(base));
        assertTrue(MatcherFactory.createMatcher(POJOMatchType.IMPLEMENTS_INTERFACE, "java.lang.Runnable", "run", null).matches(sub));
        assertTrue(MatcherFactory.createMatcher(POJOMatchType.HAS_CLASS_ANNOTATION, "java.lang.Deprecated", "run", null).matches(base));
        // The annotation on Base does not count for its subclass Sub.
        assertFalse(MatcherFactory.createMatcher(POJOMatchType.HAS_CLASS_ANNOTATION, "java.lang.Deprecated", "run", null).matches(sub));
        // A null match type gives no matcher at all.
        assertNull(MatcherFactory.createMatcher(null, Sub.class.getName(), "run", null));
    }

    @Test
    public void parametersNarrowTheMethodsOnlyWhenGiven() {
        // With no parameter list, true allows only a no-argument method, while false allows any
        // overload of run.
        ClassMatcher2 anyRun = MatcherFactory.create(POJOMatchType.MATCHES_CLASS, Sub.class.getName(), "run", null, false, null, null);
        ClassMatcher2 noArgs = MatcherFactory.create(POJOMatchType.MATCHES_CLASS, Sub.class.getName(), "run", null, true, null, null);
        ClassMatcher2 intArg = MatcherFactory.create(POJOMatchType.MATCHES_CLASS, Sub.class.getName(), "run", Arrays.asList("int"), false, null, null);
        // Descriptors are in JVM form: ()V takes nothing and (I)V takes an int.
        assertTrue(anyRun.matches("run", "()V") && anyRun.matches("run", "(I)V"));
        assertTrue(noArgs.matches("run", "()V"));
        assertFalse(noArgs.matches("run", "(I)V"));
        assertTrue(intArg.matches("run", "(I)V"));
        assertFalse(intArg.matches("run", "()V"));
        assertFalse(anyRun.matches("stop", "()V"));
    }

    @Test
    public void classFilterNarrowsTheClassesAndIsReplacedWhenSetAgain() throws IOException {
        ClassMatcher2 inherits = MatcherFactory.create(POJOMatchType.INHERITS_FROM_CLASS, Base.class.getName(), "run", null, false, null, null);
        inherits.setClassFilter(new ClassMatcher(Base.class.getName()));
        // With Base as the filter, Sub is rejected even though it inherits from Base.
        assertFalse(inherits.matches(event(Sub.class)));
        inherits.setClassFilter(new ClassMatcher(Sub.class.getName()));
        // Had the first filter been kept beside the second, Sub would still be rejected, so a true
        // result shows that setClassFilter replaces the earlier filter.
        assertTrue(inherits.matches(event(Sub.class)));
    }
}
