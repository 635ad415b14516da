/*
 * Describes an allocation tree: an array of root AllocationElement nodes, how many root slots are
 * in use, the total element count, and an ElementQueue. Each setter stores its value as given and
 * nothing reads any of them back here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.collections.ElementQueue;

public class ProcessAllocationGraph {
    private int totalElementCount;
    private AllocationElement[] roots;
    /**
     * Kept apart from roots.length, and no setter checks that the two agree or that
     * totalElementCount matches the tree.
     */
    private int numRoots;
    private ElementQueue allocationElementQueue;

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public void setRoots(AllocationElement[] roots) {
        this.roots = roots;
    }

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public void setAllocationElementQueue(ElementQueue allocationElementQueue) {
        this.allocationElementQueue = allocationElementQueue;
    }

}
