/*
 * Interceptor base that adds a wall-clock millisecond timestamp helper for subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public abstract class BaseInterceptor extends AbstractInterceptor {

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
