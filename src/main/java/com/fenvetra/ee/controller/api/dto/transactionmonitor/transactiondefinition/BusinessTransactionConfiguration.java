/*
 * Both factories return a new, empty instance on every call, so the default and background
 * defaults are identical and callers never share one object.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class BusinessTransactionConfiguration {
    public static BusinessTransactionConfiguration getDefaultValue() {
        return new BusinessTransactionConfiguration();
    }

    public static BusinessTransactionConfiguration getDefaultBackgroundValue() {
        return new BusinessTransactionConfiguration();
    }
}
