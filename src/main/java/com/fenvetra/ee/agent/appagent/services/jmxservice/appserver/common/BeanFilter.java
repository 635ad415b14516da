/*
 * Parses a pattern into an ObjectName, throwing MalformedObjectNameException if it is not valid,
 * and maps each listed name to one shared expression. Every accessor returns the same pattern or
 * the same map, so attribute and operation exclusions are always identical. The map returned is
 * the filter's own.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.HashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Hides attributes or operations of the MBeans an object name pattern matches: the comma-separated names given,
 * each mapped to the filter's expression; the name "*" hides all of them.
 */
public class BeanFilter {

    private static final String ALL = "*";

    private final ObjectName filter;
    private final Map<String, String> names = new HashMap<String, String>();

    public BeanFilter(String beanName, String names, String expression) throws MalformedObjectNameException {
        this.filter = new ObjectName(beanName);
        // Names are trimmed and blanks dropped: "a, b,,*" stores a, b and *, each mapped to the
        // expression. A name given twice is kept once.
        for (String name : names.split(",")) {
            if (name.trim().length() > 0) {
                this.names.put(name.trim(), expression);
            }
        }
    }

    public ObjectName getFilter() {
        return filter;
    }

    public ObjectName getMatcher() {
        return filter;
    }

    public Map<String, String> getAttributes() {
        return names;
    }

    public Map<String, String> getExcludedAttributes() {
        return names;
    }

    public Map<String, String> getExcludedOperations() {
        return names;
    }

    public boolean excludesAllAttributes() {
        return names.containsKey(ALL);
    }

    public boolean excludesAllOperations() {
        return names.containsKey(ALL);
    }
}
