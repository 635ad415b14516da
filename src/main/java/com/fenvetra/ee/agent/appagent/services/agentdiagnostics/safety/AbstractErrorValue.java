/*
 * Forces each concrete subclass of this Metric base to supply its own equals, hashCode and
 * toString.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.Metric;

abstract class AbstractErrorValue implements Metric {

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

}
