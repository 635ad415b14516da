/*
 * Registers three listener class names from JmsInterceptorRegistrar with the snapshot service
 * under JMS_MESSAGE_LISTENER.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.controller.api.constants.CallType;

/** Makes the snapshot service know the calls to the JMS listener classes the registrar instruments as listener calls. */
class MBeanManager {

    private final SnapshotService2 snapshotService;

    MBeanManager(SnapshotService2 snapshotService) {
        this.snapshotService = snapshotService;
    }

    void register() {
        for (String className : new String[] { JmsInterceptorRegistrar.TRANSACTION_CLASS,
                JmsInterceptorRegistrar.MESSAGE_CLASS, JmsInterceptorRegistrar.CONSUMER_CLASS }) {
            // Each class name is passed twice, as both the first and the last argument. Each call
            // to register repeats all three registrations.
            snapshotService.register(className, CallType.JMS_MESSAGE_LISTENER, className);
        }
    }
}
