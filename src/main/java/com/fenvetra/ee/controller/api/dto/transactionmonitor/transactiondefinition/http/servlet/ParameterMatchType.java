/*
 * Selects whether to check that an item is absent, present, or has a matching value.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

public enum ParameterMatchType {
    CHECK_FOR_NON_EXISTENCE, CHECK_FOR_EXISTENCE, COMPARE_VALUE;
}
