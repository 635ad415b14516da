/*
 * Mutable description of one metric: its label, description and unit, its aggregation, time
 * rollup, cluster rollup and hole-handling types, enabled and visible flags, and a usage counter.
 * The four type fields start at AVERAGE, AVERAGE, INDIVIDUAL and REGULAR_COUNTER, the same
 * defaults JmxAttributeMetric returns for empty definition fields. Their setters ignore null, so
 * these fields never become null.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class MetricDescriptor {

    private String label;
    private String description;
    private String unit;

    private MetricAggregatorType aggregator = MetricAggregatorType.AVERAGE;
    private MetricTimeRollupType timeRollup = MetricTimeRollupType.AVERAGE;
    private MetricClusterRollupType clusterRollup = MetricClusterRollupType.INDIVIDUAL;
    private MetricHoleHandlingType holeHandling = MetricHoleHandlingType.REGULAR_COUNTER;
    /**
     * Both flags start false and nothing here links them, so each must be set on its own.
     */
    private boolean enabled = false;
    private boolean visible = false;
    /**
     * Starts at zero and only grows through incrementCount; no reset exists in this class.
     */
    private int count = 0;

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        count ++;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public MetricAggregatorType getAggregator() {
        return aggregator;
    }

    /**
     * Passing null keeps the current value; for example, setAggregator(null) right after
     * construction leaves AVERAGE in place.
     */
    public void setAggregator(MetricAggregatorType aggregator) {
        if (aggregator != null) {
            this.aggregator = aggregator;
        }
    }

    public MetricTimeRollupType getTimeRollup() {
        return timeRollup;
    }

    public void setTimeRollup(MetricTimeRollupType timeRollup) {
        if (timeRollup != null) {
            this.timeRollup = timeRollup;
        }
    }

    public MetricClusterRollupType getClusterRollup() {
        return clusterRollup;
    }

    public void setClusterRollup(MetricClusterRollupType clusterRollup) {
        if (clusterRollup != null) {
            this.clusterRollup = clusterRollup;
        }
    }

    /**
     * Follows the same null rule as the other type setters, so REGULAR_COUNTER stays until a
     * non-null value arrives.
     */
    public void setHoleHandling(MetricHoleHandlingType holeHandling) {
        if (holeHandling != null) {
            this.holeHandling = holeHandling;
        }
    }

    public MetricHoleHandlingType getHoleHandling() {
        return holeHandling;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Only the label and unit are written, each behind a table entry; unset values print as
     * "null".
     */
    public String toString() {
        StringBuilder dto = new StringBuilder();
        dto.append(strings[1]).append(label);
        dto.append(strings[0]).append(unit);
        return dto.toString();
    }

    /**
     * Two entries set by the static initializer below; entry 1 precedes the label and entry 0
     * precedes the unit.
     */
    private static final String[] strings;

    // Decodes the obfuscated string literals.
    static {
        final String[] s = new String[]{"", ""};
        for (int i = 0; i < s.length; i++) {
            char[] chars = s[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 52;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            s[i] = new String(chars).intern();
        }
        strings = s;
    }
}
