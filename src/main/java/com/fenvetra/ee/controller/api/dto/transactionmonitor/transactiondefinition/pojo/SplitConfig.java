/*
 * A split setting: an operation string and a plain int type code. The type can be read and set,
 * the operation only read.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

public class SplitConfig {
    private int splitOperationType;
    private String splitOperation;

    public int getSplitOperationType() {
        return splitOperationType;
    }

    public void setSplitOperationType(int splitOperationType) {
        this.splitOperationType = splitOperationType;
    }

    public String getSplitOperation() {
        return splitOperation;
    }

}
