/*
 * Kinds of business transaction entry, spanning Java, .NET, PHP and Python frameworks and
 * protocols, as a plain enum.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum BusinessTransactionType {
    PHP_CLI,
    SPRING_BEAN,
    PHP_WORDPRESS,
    PHP_WEB,
    POJO,
    POCO,
    EJB,
    SERVLET,
    HTTP,
    STRUTS_ACTION,
    WEB_SERVICE,
    WCF,
    DOTNET_REMOTING,
    PHP_DRUPAL,
    BINARY_REMOTING,
    JMS,
    DOTNET_JMS,
    PYTHON_WEB;
}
