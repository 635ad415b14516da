/*
 * Carries the single SkewHandler that TransientEventService reads once, in its constructor.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * Settings of the transient event service: where the controller's clock skew comes from.
 */
public class TransientOperationConfig {

    private final SkewHandler skewHandler;

    public TransientOperationConfig(SkewHandler skewHandler) {
        this.skewHandler = skewHandler;
    }

    public SkewHandler getSkewHandler() {
        return skewHandler;
    }
}
