/*
 * Tells how a node is resolved from an exit point: its type, a subtype string and identifying
 * properties, set together through the three-argument constructor.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class NodeResolutionInfo {
    private TransactionExitPointType exitPointType;
    private String exitPointSubtype;
    private NameValuePair[] properties;

    /**
     * Leaves all three fields null; with no setters they stay that way.
     */
    public NodeResolutionInfo() {
    }

    public NodeResolutionInfo(TransactionExitPointType exitPointType, String exitPointSubtype, NameValuePair[] properties) {
        this.exitPointType = exitPointType;
        this.exitPointSubtype = exitPointSubtype;
        // Keeps the caller's array itself, without copying it.
        this.properties = properties;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public String getExitPointSubtype() {
        return exitPointSubtype;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

}
