package com.fenvetra.ee.controller.api.dto;

public class CustomExitPointDefinition {
    private Object instrumentationPoint;

    public Object getInstrumentationPoint() {
        return instrumentationPoint;
    }

}
