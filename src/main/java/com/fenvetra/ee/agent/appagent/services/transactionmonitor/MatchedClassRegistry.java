/*
 * Receives the names of classes matched as beans, one name per call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Takes the names of the classes found to be beans, whose methods are then instrumented. */
public interface MatchedClassRegistry {

    void addMatchedClass(String className);
}
