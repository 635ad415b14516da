/*
 * Selects exactly one class by comparing the stored path with the name that getClassName reports.
 * No slash or dot conversion is done, so the stored form must match that name exactly.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class of this internal name (a/b/C).
 */
public class ClassNamePath implements ClassFilter {

    private final String path;

    public ClassNamePath(String path) {
        this.path = path;
    }

    public boolean matches(ClassInstrumentationEvent event) {
        return path.equals(event.getClassName());
    }

    public boolean equals(Object o) {
        return o instanceof ClassNamePath && path.equals(((ClassNamePath) o).path);
    }

    public int hashCode() {
        return path.hashCode();
    }
}
