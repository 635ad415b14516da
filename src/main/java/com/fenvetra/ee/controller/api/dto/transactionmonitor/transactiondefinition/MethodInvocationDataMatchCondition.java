/*
 * Pairs a method-invocation gatherer configuration with a StringMatch. Both start null and are set
 * independently, so either one may still be null when read and callers should check both before
 * use.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MethodInvocationDataMatchCondition {
    private MethodInvocationDataGathererConfig methodDataGathererConfig;
    private StringMatch match;

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

}
