/*
 * Holds only the State enum, which records how a logger class name is read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public class ALoggerInterceptorHelper {
    /** How the name of a logger class is read: by method, by field, or not at all. */
    public enum State {
        METHOD, FIELD, ERROR
    }
}
