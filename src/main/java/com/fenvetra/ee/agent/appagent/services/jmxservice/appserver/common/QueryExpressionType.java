package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * How a JMX metric rule's query expression compares an attribute with its value.
 */
public enum QueryExpressionType {
}
