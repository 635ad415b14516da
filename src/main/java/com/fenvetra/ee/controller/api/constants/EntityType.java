/*
 * Lists the entity kinds an EntityDefinition can point at, such as nodes, rules and backends.
 */
package com.fenvetra.ee.controller.api.constants;

public enum EntityType {
    ERROR,
    APPLICATION_COMPONENT_NODE,
    JMX_CONFIG,
    BUSINESS_TRANSACTION,
    SERVICE_END_POINT,
    RULE,
    BACKEND;
}
