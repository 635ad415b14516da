/*
 * A callback that receives the whole current set of values for one named configuration property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Set;

/** A part of a service that is told the values a named property of its configuration now has. */
public interface ServiceLifecycle {

    void onPropertyValuesChanged(String propertyName, Set<String> values);
}
