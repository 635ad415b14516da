package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class AllocationElement {
    private AllocationElement[] children;

    public AllocationElement[] getChildren() {
        return children;
    }

    public void setChildren(AllocationElement[] children) {
        this.children = children;
    }

}
