/*
 * One MBean query term: a name, a value held in vaue, and an expression type, all strings.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class QueryExpression {
    private String name;
    private String vaue;
    private String queryExpressionType;

    public String getName() {
        return name;
    }

    public String getVaue() {
        return vaue;
    }

    public String getQueryExpressionType() {
        return queryExpressionType;
    }

}
