/*
 * Lists the kinds of entry point a business transaction can start from, covering Java, .NET, PHP
 * and Python frameworks; BusinessTransaction and CustomMatchPointDefinition each hold one.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum TransactionEntryPointType {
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
    PYTHON_WEB;
}
