/*
 * Groups two nested enums: the operations a transient session can carry out, and the JMX, log and
 * object monitor session kinds.
 */
package com.fenvetra.ee.controller.api.constants;

public class TransientOperationConstants {
    public enum OPERATIONS {
        getJmxDomains, getJmxBeans, setAttribute, executeOperation, LOGS_TAIL_LOG
    }

    public enum SESSION_TYPE {
        JMX, LOGS, OBJECT_MONITOR
    }
}
