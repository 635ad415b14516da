/*
 * Container for one captured call graph: the root CallElement, an optional hotspot view, the total
 * element count, a truncation flag and message, CPU time settings, excluded packages and the
 * element queue. Only the root, hotspot graph, count and truncation flag can be read back; the
 * other settings are write-only here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.collections.ElementQueue;

public class CallGraph {
    private CallElement root;
    private HotspotCallGraph hotspotCallGraph;
    /**
     * Stored as given rather than counted from the tree under root.
     */
    private int totalElementCount;
    /**
     * Set independently of the truncation message, so setting one does not set the other.
     */
    private boolean dataTruncated;
    private String dataTruncationMessage;
    private boolean cpuTimeEnabled;
    private String excludedPackages;
    private ElementQueue callElementQueue;
    private boolean extendedCpuTimeEnabled;

    public CallElement getRoot() {
        return root;
    }

    public void setRoot(CallElement root) {
        this.root = root;
    }

    public HotspotCallGraph getHotspotCallGraph() {
        return hotspotCallGraph;
    }

    public void setHotspotCallGraph(HotspotCallGraph hotspotCallGraph) {
        this.hotspotCallGraph = hotspotCallGraph;
    }

    public int getTotalElementCount() {
        return totalElementCount;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public boolean isDataTruncated() {
        return dataTruncated;
    }

    public void setDataTruncated(boolean dataTruncated) {
        this.dataTruncated = dataTruncated;
    }

    public void setDataTruncationMessage(String dataTruncationMessage) {
        this.dataTruncationMessage = dataTruncationMessage;
    }

    public void setCpuTimeEnabled(boolean cpuTimeEnabled) {
        this.cpuTimeEnabled = cpuTimeEnabled;
    }

    public void setExcludedPackages(String excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public void setCallElementQueue(ElementQueue callElementQueue) {
        this.callElementQueue = callElementQueue;
    }

    public void setExtendedCpuTimeEnabled(boolean extendedCpuTimeEnabled) {
        this.extendedCpuTimeEnabled = extendedCpuTimeEnabled;
    }

}
