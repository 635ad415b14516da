/*
 * Base type with one abstract method that yields an operand's current value as a double.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

/**
 * An operand of a derived metric: a constant or the current value of a metric.
 */
public abstract class AbstractPojoEntryPoint {

    public abstract double getValue();
}
