/*
 * Shared parameter-type arrays for reflective lookups of methods that take one or two strings. The
 * protected constructor leaves the class for subclassing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/** The parameter types of the reflective calls on JMS messages. */
public class JmsMessageBase {

    protected static final Class<?>[] singleStringArg = { String.class };

    protected static final Class<?>[] twoStringArgs = { String.class, String.class };

    protected JmsMessageBase() {
    }
}
