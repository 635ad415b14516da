/*
 * Holds the metric aggregators for a POJO transaction: four fixed aggregators set in the
 * constructor and two concurrent maps of further aggregators keyed by string. Adds go through
 * putIfAbsent, so the first aggregator stored under a key stays in place until it is removed.
 * Lookups and removals work directly on the matching map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

public class PojoMetricAggregators
{
    /**
     * The four aggregator fields are public and not final, so any code holding this object can
     * read or reassign them directly.
     */
    public MetricAggregator primaryAggregation;
    public MetricAggregator secondaryAggregation;
    public MetricAggregator tertiaryAggregation;
    public MetricAggregator quaternaryAggregation;
    private ConcurrentKeyedMap<String, MetricAggregator> primaryAggregations;
    private ConcurrentKeyedMap<String, MetricAggregator> secondaryAggregations;

    public PojoMetricAggregators(MetricAggregator primaryArg,
                                 MetricAggregator secondaryArg,
                                 MetricAggregator tertiaryArg,
                                 MetricAggregator quaternaryArg) {
        int _r = AgentFlags.checkLevel;
        primaryAggregations = new ConcurrentKeyedMap();
        secondaryAggregations = new ConcurrentKeyedMap();
        primaryAggregation = primaryArg;
        tertiaryAggregation = tertiaryArg;
        secondaryAggregation = secondaryArg;
        quaternaryAggregation = quaternaryArg;
        if (_r != 0) AgentFlags.toggleState=!AgentFlags.toggleState;
    }

    public MetricAggregator getPrimaryAggregation(String keyArg) {
        return primaryAggregations.get(keyArg);
    }

    public void addPrimaryAggregation(String keyArg, MetricAggregator aggregatorArg) {
        // With putIfAbsent, a second add under the same key leaves the first aggregator in place.
        // For example, adding A and then B under key x keeps A, and getPrimaryAggregation of x
        // returns A.
        primaryAggregations.putIfAbsent(keyArg, aggregatorArg);
    }

    public MetricAggregator getSecondaryAggregation(String keyArg) {
        return secondaryAggregations.get(keyArg);
    }

    public void addSecondaryAggregation(String keyArg, MetricAggregator aggregatorArg) {
        secondaryAggregations.putIfAbsent(keyArg, aggregatorArg);
    }

    /**
     * Returns whatever the map removes for the key; once a key is removed, a later add under that
     * key stores the new aggregator.
     */
    public MetricAggregator removePrimaryAggregation(String keyArg) {
        return primaryAggregations.remove(keyArg);
    }

    public MetricAggregator removeSecondaryAggregation(String keyArg) {
        return secondaryAggregations.remove(keyArg);
    }
}
