package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class RequestThreshold {
    private Object percentageThreshold;

    public Object getPercentageThreshold() {
        return percentageThreshold;
    }

}
