/*
 * Compares one dotted type name with the event's class name, its superclass name and its interface
 * names.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Classes of this name, or extending or directly implementing the type of this name.
 */
public class TypeMatcher implements ClassFilter {

    private final String typeName;

    public TypeMatcher(String typeName) {
        this.typeName = typeName.replace('/', '.');
    }

    public boolean matches(ClassInstrumentationEvent event) {
        // getInterfaceNames must not return null, because Arrays.asList would throw on it.
        return typeName.equals(event.getName()) || typeName.equals(event.getSuperName())
                || java.util.Arrays.asList(event.getInterfaceNames()).contains(typeName);
    }
}
