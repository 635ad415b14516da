/*
 * Parameters for finding MBeans: a domain, query expressions combined by a logical operator, an
 * MBean name pattern, and the attributes to trend.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanQuery implements ITransientOperationParameters {
    private String domain;
    private QueryExpression[] queryExpressions;
    /**
     * Held as a string. It is the only field with a setter, so it is the one value a caller can
     * change after the object is filled.
     */
    private String queryLogicalOperator;
    private String mbeanPattern;
    private String[] attributesToTrend;

    public String getDomain() {
        return domain;
    }

    public QueryExpression[] getQueryExpressions() {
        return queryExpressions;
    }

    public String getQueryLogicalOperator() {
        return queryLogicalOperator;
    }

    public void setQueryLogicalOperator(String queryLogicalOperator) {
        this.queryLogicalOperator = queryLogicalOperator;
    }

    public String getMbeanPattern() {
        return mbeanPattern;
    }

    public String[] getAttributesToTrend() {
        return attributesToTrend;
    }

}
