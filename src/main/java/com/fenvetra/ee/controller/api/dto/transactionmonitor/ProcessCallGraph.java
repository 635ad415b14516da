/*
 * Same layout as the allocation graph but for CallElement nodes: a roots array, a count of used
 * root slots, a total element count and an ElementQueue. Only roots can be read back.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.collections.ElementQueue;

public class ProcessCallGraph {
    private int totalElementCount;
    private CallElement[] roots;
    private int numRoots;
    private ElementQueue callElementQueue;

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    /**
     * Returns the stored array itself, so changes made through it affect this object.
     */
    public CallElement[] getRoots() {
        return roots;
    }

    public void setRoots(CallElement[] roots) {
        this.roots = roots;
    }

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public void setCallElementQueue(ElementQueue callElementQueue) {
        this.callElementQueue = callElementQueue;
    }

}
