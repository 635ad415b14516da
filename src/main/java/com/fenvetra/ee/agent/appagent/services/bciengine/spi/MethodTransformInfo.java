package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * How a method of a class being loaded is declared: its access flags.
 */
public class MethodTransformInfo {

    private final int access;

    public MethodTransformInfo(int access) {
        this.access = access;
    }
}
