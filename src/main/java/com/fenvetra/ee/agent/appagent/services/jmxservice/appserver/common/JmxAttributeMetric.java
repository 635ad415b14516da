/*
 * Wraps one JMX attribute definition together with the runtime state kept while it is collected:
 * the MetricData entries produced for it, ConfigGate observers, the ObjectNames it has been
 * matched to, a hit counter, and enabled, dirty and running flags. The aggregator, time rollup,
 * cluster rollup and hole-handling types are read from the definition's string fields. Each falls
 * back to a fixed default when its field is empty, so callers always receive an enum rather than
 * the raw string.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public class JmxAttributeMetric {

    private JMXAttributeDefinition definition;
    /**
     * putMetricValue stores each key with the shared lock object as its value, so through that
     * path only the keys carry information and the map behaves like a set of MetricData.
     */
    private Map<MetricData, Object> metricValues = new HashMap<MetricData, Object>();

    private List<ConfigGate> observers = new ArrayList<ConfigGate>();

    private boolean dirty = false;
    private boolean running = false;
    private int hitCount = 0;

    public JmxAttributeMetric(JMXAttributeDefinition definition) {
        this.definition = definition;
    }

    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Being a HashSet, registering an equal ObjectName twice keeps one entry, and isRegistered
     * tests by ObjectName equality rather than identity.
     */
    private Set<ObjectName> registeredNames = new HashSet<ObjectName>();

    private boolean suppressed = false;

    private Object lock = new Object();

    /**
     * True only when the resolved aggregator is OBSERVATION_FOREVERINCREASING; an empty aggregator
     * field resolves to AVERAGE, so the result is false then.
     */
    public boolean isForeverIncreasing() {
        return getAggregatorType() == MetricAggregatorType.OBSERVATION_FOREVERINCREASING;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void registerName(ObjectName name) {
        registeredNames.add(name);
    }

    public boolean isRegistered(ObjectName name) {
        return registeredNames.contains(name);
    }

    public Map<MetricData, Object> getMetricValues() {
        return metricValues;
    }

    /**
     * Replaces the map reference itself, so later putMetricValue and clearMetricValues calls act
     * on the caller's map, which both sides then share.
     */
    public void setMetricValues(Map<MetricData, Object> metricValues) {
        this.metricValues = metricValues;
    }

    public void clearMetricValues() {
        metricValues.clear();
    }

    /**
     * Putting a MetricData equal to an existing key replaces only its value, so the map keeps one
     * entry per key.
     */
    public void putMetricValue(MetricData metricData) {
        metricValues.put(metricData, lock);
    }

    public void addObserver(ConfigGate observer) {
        observers.add(observer);
    }

    public List<ConfigGate> getObservers() {
        return observers;
    }

    public void clearObservers() {
        observers.clear();
    }

    public JMXAttributeDefinition getDefinition() {
        return definition;
    }

    public int getHitCount() {
        return hitCount;
    }

    public void incrementHitCount() {
        hitCount++;

    }

    /**
     * The definition-based getters dereference definition directly, so they require the
     * constructor argument to be non-null.
     */
    public String getAttributeName() {
        return definition.getMbeanAttributeName();
    }

    public String getMetricName() {
        return definition.getMetricName();
    }

    /**
     * An empty field name, as judged by StringUtils.isEmpty, is turned into null so callers need
     * only a null check.
     */
    public String getFieldName() {
        if (StringUtils.isEmpty(definition.getFieldName())) {
            return null;
        } else {
            return definition.getFieldName();
        }
    }

    /**
     * An empty string falls back to AVERAGE; any other value goes to EnumUtil.fromString, and that
     * method's handling of unknown names decides the result.
     */
    public MetricAggregatorType getAggregatorType() {
        if (StringUtils.isEmpty(definition.getMetricAggregatorType())) {
            return MetricAggregatorType.AVERAGE;
        } else {
            return EnumUtil.fromString(MetricAggregatorType.class,
                    definition.getMetricAggregatorType());
        }
    }

    public MetricTimeRollupType getTimeRollupType() {
        if (StringUtils.isEmpty(definition.getMetricTimeRollupType())) {
            return MetricTimeRollupType.AVERAGE;
        } else {
            return EnumUtil.fromString(MetricTimeRollupType.class,
                    definition.getMetricTimeRollupType());
        }
    }

    /**
     * Unlike the aggregator and time rollup, the default here is INDIVIDUAL rather than AVERAGE.
     */
    public MetricClusterRollupType getClusterRollupType() {
        if (StringUtils.isEmpty(definition.getMetricClusterRollupType())) {
            return MetricClusterRollupType.INDIVIDUAL;
        } else {
            return EnumUtil.fromString(MetricClusterRollupType.class,
                    definition.getMetricClusterRollupType());
        }
    }

    /**
     * An empty field gives REGULAR_COUNTER, and so does a value equal, ignoring case, to the third
     * table entry; any other value is converted by EnumUtil.fromString.
     */
    public MetricHoleHandlingType getHoleHandlingType() {
        if (StringUtils.isEmpty(definition.getMetricHoleHandlingType())) {
            return MetricHoleHandlingType.REGULAR_COUNTER;
        } else {
            final String def = definition.getMetricHoleHandlingType();
            if (strings[2].equalsIgnoreCase(def)) {
                return MetricHoleHandlingType.REGULAR_COUNTER;
            }
            return EnumUtil.fromString(MetricHoleHandlingType.class,
                    def);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }


    public void noteName(String name) {

    }

    public void noteDescription(String description) {

    }

    public void noteUnit(String unit) {

    }

    public void noteAggregator(MetricAggregatorType aggregator) {

    }

    public void noteTimeRollup(MetricTimeRollupType timeRollup) {

    }

    public void noteClusterRollup(MetricClusterRollupType clusterRollup) {

    }

    public void noteHoleHandling(MetricHoleHandlingType holeHandling) {

    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Appends the attribute name, then the field name, then the definition's own text, each name
     * preceded by a table entry; an empty field name prints as "null" because getFieldName returns
     * null for it.
     */
    public String toString() {
        StringBuilder dto = new StringBuilder();
        dto.append(strings[1]).append(getAttributeName());
        dto.append(strings[0]).append(getFieldName());
        if (definition != null) {
            dto.append(definition.toString());
        }
        return dto.toString();
    }

    /**
     * Set once by the static initializer below, before any instance can use it; entries 0 and 1
     * serve toString and entry 2 serves getHoleHandlingType.
     */
    private static final String[] strings;

    // Decodes the obfuscated string literals.
    static {
        final String[] s = new String[]{"", "", ""};
        for (int i = 0; i < s.length; i++) {
            char[] chars = s[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key cycles through five values by character position, so characters 0, 5, 10
                // and so on share the same key.
                switch (j % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 118;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 70;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning makes equal results share one String instance.
            s[i] = new String(chars).intern();
        }
        strings = s;
    }
}
