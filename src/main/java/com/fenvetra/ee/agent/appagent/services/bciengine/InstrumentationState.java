/*
 * Singleton whose isActive is the negation of the boot-side agent-disabled flag, read on every
 * call and never cached here, so it follows that flag at once.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;

/**
 * Whether instrumented methods call their interceptors at present.
 */
public class InstrumentationState {

    private static final InstrumentationState instance = new InstrumentationState();

    public static InstrumentationState getInstance() {
        return instance;
    }

    public boolean isActive() {
        return !BaseMethodInterceptorDelegatorBoot.isAgentDisabled();
    }
}
