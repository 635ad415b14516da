/*
 * Identifies a business transaction by internal name, entry-point type and component ID, all fixed
 * by the constructor. id starts at 0 and is the only field with a setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class BusinessTransaction {
    private String internalName;
    private TransactionEntryPointType entryPointType;
    private long componentId;
    private long id;

    /**
     * Leaves the name and entry-point type null and both IDs 0.
     */
    public BusinessTransaction() {
    }

    public BusinessTransaction(String internalName, TransactionEntryPointType entryPointType, long componentId) {
        this.internalName = internalName;
        this.entryPointType = entryPointType;
        this.componentId = componentId;
    }

    public String getInternalName() {
        return internalName;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public long getComponentId() {
        return componentId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
