/*
 * Gives the socket interceptors a BaseInterceptor subclass whose begin and end hooks do nothing,
 * so each subclass overrides only the hook it needs. It also answers the engine's policy queries:
 * transformation is always accepted, the end hook is always requested, and parameters go to the
 * begin hook only while the shared InstrumentationState singleton reports itself inactive.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationState;

/**
 * Base class for the socket interceptors, with no-op begin and end callbacks.
 */
abstract class AbstractPojoEntryPoint extends BaseInterceptor {
    protected AbstractPojoEntryPoint() {
    }

    @Override
    public Object onMethodBeginTracked(Object objectUnderTransform, String className, String methodName, Object[] params, int operationState) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object objectUnderTransform, Object returnValue, String className, String methodName, Object[] params,
        Throwable thrownException, Object stateObj, int operationState) {
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        InstrumentationState state = InstrumentationState.getInstance();
        return !state.isActive();
    }

    /**
     * Ignores every argument, so no class or method is filtered out at this level.
     */
    public boolean shouldTransformationOccur(int dblNested, int dblConstructor, long dblSuper, long dblInterface, String dblName, String dblOSig, String dblDesc) {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
