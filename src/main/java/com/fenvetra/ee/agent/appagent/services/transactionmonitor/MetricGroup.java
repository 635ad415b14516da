/*
 * A checked exception that adds no fields of its own to Exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Thrown when a monitor cannot take the configuration it is given. */
public class MetricGroup extends Exception {

    private static final long serialVersionUID = 1L;
}
