/*
 * Holds a payload pointer gatherer plus four StringMatch arrays for including or excluding by
 * package and by name. How includes and excludes combine is not decided in this class. Each array
 * is returned as the stored reference and may be null, and only the payload pointer has a setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class CustomActivityNamingRule {
    private MethodInvocationDataGathererConfig payloadPointerConfig;
    /**
     * Each StringMatch entry evaluates on its own, so an inverse flag flips only that entry's
     * result, not the whole array.
     */
    private StringMatch[] excludePackagesConfig;
    private StringMatch[] includePackagesConfig;
    private StringMatch[] excludeNames;
    private StringMatch[] includeNames;

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }

    public StringMatch[] getExcludePackagesConfig() {
        return excludePackagesConfig;
    }

    public StringMatch[] getIncludePackagesConfig() {
        return includePackagesConfig;
    }

    public StringMatch[] getExcludeNames() {
        return excludeNames;
    }

    public StringMatch[] getIncludeNames() {
        return includeNames;
    }

}
