/*
 * A single no-argument start callback that a part of a service implements.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A part of a service that the kernel starts once every service has started.
 */
public interface ServiceLifecycle {

    void start();
}
