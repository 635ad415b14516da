package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanExecuteOperation implements ITransientOperationParameters {
    private String objectName;

    public String getObjectName() {
        return objectName;
    }

}
