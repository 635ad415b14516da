/*
 * A transaction node for one call to a custom exit point, holding its definition and call detail,
 * plus a resolved name and a flag that are set after construction. Through ClassDescriptor, the
 * flag becomes isExcluded and the definition becomes getTarget.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

/**
 * The node of an exit call to a custom exit point: the definition that names and identifies its backend and the
 * detail of the call. Its display name leads with the definition's name unless that name already identifies it.
 */
public class CustomExitCallInfo extends TransactionNode implements ClassDescriptor {
    private final CustomExitPointDefinition exitPointDefinition;
    private final String exitCallDetail;
    /**
     * Null until setExitCallName is called.
     */
    private String exitCallName;
    /**
     * False until set; when true, isExcluded reports true, so the definition's name is not put in
     * front of the display name.
     */
    private boolean customNameUsedAsIdentifier;

    public CustomExitCallInfo(CustomExitPointDefinition exitPointDefinition, String exitCallDetail) {
        this.exitPointDefinition = exitPointDefinition;
        // Definition and detail stay fixed for the node's life.
        this.exitCallDetail = exitCallDetail;
    }

    public CustomExitPointDefinition getExitPointDefinition() {
        return exitPointDefinition;
    }

    public String getExitCallDetail() {
        return exitCallDetail;
    }

    /** The name resolved for the call from its identifiers, the key its backend is looked up by. */
    public void setExitCallName(String exitCallName) {
        this.exitCallName = exitCallName;
    }

    public void setCustomNameUsedAsIdentifier(boolean customNameUsedAsIdentifier) {
        this.customNameUsedAsIdentifier = customNameUsedAsIdentifier;
    }

    public boolean isExcluded() {
        return customNameUsedAsIdentifier;
    }

    public CustomExitPointDefinition getTarget() {
        return exitPointDefinition;
    }
}
