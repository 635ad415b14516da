package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Marks an interceptor that is bound by its fixed id in the boot-side registry.
 */
public interface FastInterceptor {
}
