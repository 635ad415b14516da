package com.fenvetra.ee.controller.api.dto;

public class CallGraphConfiguration {
    private CallGraphConfiguration javaAgentDefaultValue;
    private boolean rawSQL;

    public CallGraphConfiguration getJavaAgentDefaultValue() {
        return javaAgentDefaultValue;
    }

    public boolean isRawSQL() {
        return rawSQL;
    }

    public void setRawSQL(boolean rawSQL) {
        this.rawSQL = rawSQL;
    }

}
