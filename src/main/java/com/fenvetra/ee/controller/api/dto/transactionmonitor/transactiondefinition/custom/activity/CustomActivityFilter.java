/*
 * Holds two Activity arrays, a primary and a secondary condition. It is the base of
 * CustomActivityType and therefore of ActivityScope.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

public class CustomActivityFilter {
    private Activity[] primaryCondition;
    private Activity[] secondaryCondition;

    public Activity[] getPrimaryCondition() {
        return primaryCondition;
    }

    public Activity[] getSecondaryCondition() {
        return secondaryCondition;
    }

}
