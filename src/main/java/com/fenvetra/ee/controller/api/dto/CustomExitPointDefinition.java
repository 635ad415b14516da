package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomExitPointDefinition {
    private POJOMethodDefinition instrumentationPoint;
    private String name;
    private MethodInvocationDataGathererConfig[] exitPointIdentifiers;
    private boolean useCustomExitNameAsIdentifier;

    public POJOMethodDefinition getInstrumentationPoint() {
        return instrumentationPoint;
    }

    public String getName() {
        return name;
    }

    /** The data gatherers whose values identify the backend of the exit call. */
    public MethodInvocationDataGathererConfig[] getExitPointIdentifiers() {
        return exitPointIdentifiers;
    }

    public boolean isUseCustomExitNameAsIdentifier() {
        return useCustomExitNameAsIdentifier;
    }

}
