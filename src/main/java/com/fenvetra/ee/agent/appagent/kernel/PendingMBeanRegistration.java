/*
 * Records what a failed management bean registration needs for a later attempt: the bean base, its
 * object name and its service. The record never changes after construction, and readers get each
 * part through a static accessor that takes the record as its argument.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

import javax.management.ObjectName;

/**
 * A management bean whose registration failed and is tried again later.
 */
class PendingMBeanRegistration {
    private final IDynamicMBeanBase base;
    private final ObjectName objectName;
    private final DynamicService service;

    /**
     * Stores the references as given, with no null checks, so a null part comes back unchanged
     * from its accessor.
     */
    PendingMBeanRegistration(DynamicServiceManager owner, IDynamicMBeanBase base, ObjectName objectName,
                             DynamicService service) {
        this.base = base;
        this.objectName = objectName;
        this.service = service;
    }

    static IDynamicMBeanBase getBase(PendingMBeanRegistration registration) {
        return registration.base;
    }

    static ObjectName getObjectName(PendingMBeanRegistration registration) {
        return registration.objectName;
    }

    static DynamicService getService(PendingMBeanRegistration registration) {
        return registration.service;
    }
}
