/*
 * Makes the first get() on each thread create a metrics holder and list it in the health monitor's
 * thread states.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * Gives each thread its own metrics holder and lists it with the health monitor's thread states.
 */
class ThreadMetricsInitializer extends ThreadLocal<ThreadMetricsHolder> {
    @Override
    protected ThreadMetricsHolder initialValue() {
        ThreadMetricsHolder holder = new ThreadMetricsHolder();
        // Runs once per thread (again only after remove()), so each thread adds a single holder to
        // the list.
        ProxyHealthMonitor.getThreadStates().add(holder);
        return holder;
    }
}
