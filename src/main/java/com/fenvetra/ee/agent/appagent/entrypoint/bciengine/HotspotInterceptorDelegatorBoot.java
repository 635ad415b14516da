/*
 * Keeps the hotspot interceptor in a volatile static, so a binding made on one thread is seen on
 * every other.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot-side holder of the hotspot interceptor.
 */
public class HotspotInterceptorDelegatorBoot {

    private static volatile IHotspotInterceptor interceptor;

    public static void bindInterceptor(IHotspotInterceptor hotspotInterceptor) {
        interceptor = hotspotInterceptor;
    }
}
