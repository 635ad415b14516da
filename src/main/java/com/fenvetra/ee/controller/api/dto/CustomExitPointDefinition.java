package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomExitPointDefinition {
    private POJOMethodDefinition instrumentationPoint;

    public POJOMethodDefinition getInstrumentationPoint() {
        return instrumentationPoint;
    }

}
