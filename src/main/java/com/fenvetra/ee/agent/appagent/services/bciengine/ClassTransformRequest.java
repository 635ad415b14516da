/*
 * Immutable pair of a class to retransform and the callback to notify; both are stored as given,
 * null included, and never checked.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A class to retransform and whom to tell when it is done.
 */
public class ClassTransformRequest {

    private final Class<?> targetClass;
    private final RetransformCallback callback;

    public ClassTransformRequest(Class<?> targetClass, RetransformCallback callback) {
        this.targetClass = targetClass;
        this.callback = callback;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public RetransformCallback getCallback() {
        return callback;
    }
}
