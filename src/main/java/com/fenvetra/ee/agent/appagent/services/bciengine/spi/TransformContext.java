/*
 * Holds the class loader given at construction, which cannot be replaced.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The loading of one class: the loader it is loaded by.
 */
public class TransformContext {

    private final ClassLoader classLoader;

    public TransformContext(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
