/*
 * Reads the id of a Thrift protocol field.
 */
package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * A Thrift protocol field, as the agent reads it.
 */
public interface IThriftProtocolTField {

    short getId();
}
