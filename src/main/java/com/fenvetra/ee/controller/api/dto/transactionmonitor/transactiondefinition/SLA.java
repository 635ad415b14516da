package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class SLA {
    private Object averageResponseTimeThreshold;

    public Object getAverageResponseTimeThreshold() {
        return averageResponseTimeThreshold;
    }

}
