/*
 * Lists the kinds of service endpoint. The constants are matched by name elsewhere, so renaming or
 * respelling one here must also be done on the other side, and the declaration order fixes each
 * ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The kind of a service endpoint: the entry point type it was detected on (same names as the controller's
 * entry point types, to which the resolvers convert by name), or an asynchronous endpoint.
 */
public enum ServiceEndpointType {
    JMS,
    DOTNET_JMS,
    SERVLET,
    ASP_DOTNET,
    POJO,
    POCO,
    SPRING_BEAN,
    PHP_CLI,
    PHP_WORDPRESS,
    PHP_WEB,
    STRUTS_ACTION,
    EJB,
    WEB_SERVICE,
    WCF,
    DOTNET_REMOTING,
    PHP_DRUPAL,
    BINARY_REMOTING,
    PYTHON_WEB,
    ASYNC
}
