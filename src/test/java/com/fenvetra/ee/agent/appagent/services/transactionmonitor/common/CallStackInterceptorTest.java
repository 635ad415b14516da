/*
 * Checks that a CallStackInterceptor bound in the fast interceptor registry can be looked up by
 * its own id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertSame;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;

import org.junit.Test;

public class CallStackInterceptorTest {

    @Test
    public void isFoundUnderTheIdItWasBoundWith() {
        CallStackInterceptor interceptor = new CallStackInterceptor();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
        // assertSame requires the identical instance, not merely an equal one.
        assertSame(interceptor, FastInterceptorClassRegistryBoot.getInterceptorInstance(interceptor.getInterceptorId()));
    }
}
