/*
 * Describes a single read or write target on an application object: either a method with its
 * argument or a field, plus the value type expected.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Where a value is read from or written to on an application object: a method to call or a field to use, with the
 * types involved.
 */
public interface FieldAccessSpec {

    String getTargetType();

    String getMethodName();

    String getFieldName();

    Class getArgumentType();

    /** The argument to pass to the method, or empty to pass the default one. */
    String getArgumentValue();

    Class getValueType();

    /** Whether the value read is only kept as the correlation of the transaction, not used to start or end one. */
    boolean isCorrelationOnly();
}
