/*
 * Callback interface receiving the just-retransformed classes as varargs.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Told when classes have been retransformed.
 */
public interface RetransformCallback {

    void onRetransformed(Class<?>... classes);
}
