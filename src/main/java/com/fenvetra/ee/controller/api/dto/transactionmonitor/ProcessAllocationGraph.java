package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;

public class ProcessAllocationGraph {
    private int totalElementCount;
    private AllocationElement[] roots;
    private int numRoots;

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public void setRoots(AllocationElement[] roots) {
        this.roots = roots;
    }

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

}
