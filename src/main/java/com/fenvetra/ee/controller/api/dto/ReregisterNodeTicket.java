/*
 * Carries a node's new application, component and node names, a flag saying whether the node is to
 * be moved, and the node's unique local id. It has getters only, so nothing in this class changes
 * its values.
 */
package com.fenvetra.ee.controller.api.dto;

public class ReregisterNodeTicket {
    private String newApplicationName;
    private String newComponentName;
    private String newNodeName;
    private boolean moveNode;
    private String nodeUniqueLocalId;

    public String getNewApplicationName() {
        return newApplicationName;
    }

    public String getNewComponentName() {
        return newComponentName;
    }

    public String getNewNodeName() {
        return newNodeName;
    }

    public boolean isMoveNode() {
        return moveNode;
    }

    public String getNodeUniqueLocalId() {
        return nodeUniqueLocalId;
    }

}
