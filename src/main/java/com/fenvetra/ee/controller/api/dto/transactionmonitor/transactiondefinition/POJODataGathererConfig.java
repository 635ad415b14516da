/*
 * Extends ADataGathererConfig with a POJO method definition and an array of method-invocation
 * gatherer configs. Both are exposed through getters only.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class POJODataGathererConfig extends ADataGathererConfig {
    private POJOMethodDefinition definition;
    private MethodInvocationDataGathererConfig[] methodDataGathererConfigs;

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public MethodInvocationDataGathererConfig[] getMethodDataGathererConfigs() {
        return methodDataGathererConfigs;
    }

}
