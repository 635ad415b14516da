/*
 * Captures an MBean, its object name and the registrar, all fixed at construction, so that a later
 * call to register hands exactly that pair to the registrar's registerOrQueue.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.ObjectName;

/**
 * An MBean whose registration waits until the agent's registration delay has passed.
 */
class PendingRegistration {

    private final DeferredMBeanRegistrar registrar;
    private final Object mbean;
    private final ObjectName objectName;

    PendingRegistration(DeferredMBeanRegistrar registrar, Object mbean, ObjectName objectName) {
        this.registrar = registrar;
        this.mbean = mbean;
        this.objectName = objectName;
    }

    // Called once the delay has passed, so the registrar registers the MBean now.
    void register() {
        registrar.registerOrQueue(mbean, objectName);
    }
}
