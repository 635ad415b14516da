/*
 * Acts on method entry only. Each entry makes the throttle invoke its hook specs; parameters are
 * not handed over, and no exit callback is asked for.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Calls the log context hooks without a GUID when a hooked method is entered; bound in the boot-side registry by
 * class name.
 */
public class BootBoundInterceptor extends AbstractInterceptor {
    @Override
    public String getDescription() {
        return "Calls the log context hooks without a GUID";
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int id) {
        GuidLogThrottle.getInstance().invokeSpecs();
        // No state is returned, since no end callback is requested.
        return null;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
}
