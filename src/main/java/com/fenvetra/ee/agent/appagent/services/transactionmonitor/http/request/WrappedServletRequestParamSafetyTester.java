/*
 * Holds only the nested AccessType enum, whose ordinals AccessTypeMap turns into switch case
 * numbers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

class WrappedServletRequestParamSafetyTester {
    /** How one step of an access path reads the next value: a field, or a method without arguments. */
    enum AccessType {
        FIELD, METHOD
    }
}
