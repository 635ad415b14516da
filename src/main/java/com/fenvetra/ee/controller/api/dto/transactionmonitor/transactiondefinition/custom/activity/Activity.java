/*
 * Describes one activity condition by class name, an untyped match type and a method-invocation
 * gatherer configuration. All three are exposed through getters only, so a new instance returns
 * null for each.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class Activity {
    private MethodInvocationDataGathererConfig gathererConfig;
    private Object matchType;
    private String className;

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }

    public Object getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

}
