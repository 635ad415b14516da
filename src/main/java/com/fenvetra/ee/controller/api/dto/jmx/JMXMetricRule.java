/*
 * Rule for which MBeans to collect metrics from and how. It holds enabled and exclude flags, a
 * query or a domain and bean name to pick MBeans, attribute definitions that turn attributes into
 * metrics, and a category with instance naming.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class JMXMetricRule {
    private boolean enabled;
    private boolean exclude;
    private MBeanQuery mbeanQuery;
    /**
     * A boxed Long, so it can be null, unlike the primitive lastUpdated, which defaults to 0.
     */
    private Long id;
    private String domain;
    private JMXAttributeDefinition[] attributeDefinitions;
    private String metricCategory;
    private String instanceIdentifier;
    private String instanceName;
    private String beanName;
    private long lastUpdated;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExclude() {
        return exclude;
    }

    public MBeanQuery getMbeanQuery() {
        return mbeanQuery;
    }

    public Long getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public JMXAttributeDefinition[] getAttributeDefinitions() {
        return attributeDefinitions;
    }

    public String getMetricCategory() {
        return metricCategory;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getBeanName() {
        return beanName;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

}
