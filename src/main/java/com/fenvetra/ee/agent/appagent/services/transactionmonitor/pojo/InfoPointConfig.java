/*
 * Holds an information point's id, name, method match and metric definitions, all fixed at
 * construction. The metric aggregators stay null until setMetricAggregators is called.
 * InfoPointDispatcher reads this config from a binding when it hands a call on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** An information point: the methods it matches, its custom metrics, and the aggregators of its metrics once made. */
public class InfoPointConfig implements com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable {

    private final String id;
    private final String name;
    private final POJOMethodDefinition matchDefinition;
    /**
     * getMetricDefinitions returns this same array rather than a copy, so changes by a caller are
     * seen here.
     */
    private final InfoPointMetricDefinition[] metricDefinitions;
    /**
     * Volatile, because the aggregators are set after construction and read by whichever thread
     * records a call. Null means none have been set yet.
     */
    private volatile PojoMetricAggregators metricAggregators;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public InfoPointConfig(String id, String name, POJOMethodDefinition matchDefinition,
                           InfoPointMetricDefinition[] metricDefinitions) {
        this.id = id;
        this.name = name;
        this.matchDefinition = matchDefinition;
        this.metricDefinitions = metricDefinitions;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public POJOMethodDefinition getMatchDefinition() {
        return matchDefinition;
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    public PojoMetricAggregators getMetricAggregators() {
        return metricAggregators;
    }

    public void setMetricAggregators(PojoMetricAggregators metricAggregators) {
        this.metricAggregators = metricAggregators;
    }
}
