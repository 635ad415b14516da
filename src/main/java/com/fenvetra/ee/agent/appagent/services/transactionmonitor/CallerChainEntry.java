/*
 * Holds one hop of a caller chain carried with a correlated request. Several getters are aliases
 * over one field each: getCustomType and getComponentId, getDestination and getTierId, getId and
 * getExitCallId, getExitType and getExitPointType, getDisplayName and getDetail, getExitPointName
 * and getName. Component, tier, exit type and detail are fixed at construction, while the exit
 * call id, names, backend id and request GUID may be filled in later through setters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * One hop of the chain of tiers a correlated request came through: the calling component, the tier it called,
 * the exit call's id and type, and the names the hop is known by.
 */
public class CallerChainEntry {

    private final String componentId;
    private final String tierId;
    /**
     * Not final because setExitCallId and setId both replace it after construction; null means no
     * id is known, which isExitCallIdMissing reports.
     */
    private String exitCallId;
    private final TransactionExitPointType exitPointType;
    private final String detail;
    private String name;
    /**
     * A non-null value is what makes isAsync true.
     */
    private String asyncName;
    private String backendId;
    private String requestGuid;

    public CallerChainEntry(String componentId, String exitCallId) {
        // Leaves tier, exit point type, detail and name null; only the component and the exit call
        // id are known.
        this(componentId, null, exitCallId, null, null);
    }

    public CallerChainEntry(String componentId, String tierId, TransactionExitPointType exitPointType) {
        this(componentId, tierId, exitPointType, null);
    }

    /**
     * The constructor every other one delegates to; exit call id, name, async name, backend id and
     * request GUID start out null here.
     */
    public CallerChainEntry(String componentId, String tierId, TransactionExitPointType exitPointType, String detail) {
        this.componentId = componentId;
        this.tierId = tierId;
        this.exitPointType = exitPointType;
        this.detail = detail;
    }

    public CallerChainEntry(String componentId, String tierId, String exitCallId, TransactionExitPointType exitPointType) {
        this(componentId, tierId, exitCallId, exitPointType, null);
    }

    /**
     * exitPointName becomes the value of getName and getExitPointName, while detail stays null.
     */
    public CallerChainEntry(String componentId, String tierId, String exitCallId, TransactionExitPointType exitPointType,
                            String exitPointName) {
        this(componentId, tierId, exitPointType, null);
        this.exitCallId = exitCallId;
        this.name = exitPointName;
    }

    public String getComponentId() {
        return componentId;
    }

    /** The type of agent the hop came from, which a correlation header gives as the hop's first element. */
    public String getCustomType() {
        return componentId;
    }

    /** A hop counts as one level of the chain. */
    public int getCallCount() {
        return 1;
    }

    public String getTierId() {
        return tierId;
    }

    public String getDestination() {
        return tierId;
    }

    public String getExitCallId() {
        return exitCallId;
    }

    public void setExitCallId(String exitCallId) {
        this.exitCallId = exitCallId;
    }

    public boolean isExitCallIdMissing() {
        return exitCallId == null;
    }

    public String getId() {
        return exitCallId;
    }

    public void setId(String id) {
        this.exitCallId = id;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public TransactionExitPointType getExitType() {
        return exitPointType;
    }

    public String getDetail() {
        return detail;
    }

    public String getDisplayName() {
        return detail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * False until a name comes from the five-argument constructor or from setName.
     */
    public boolean hasName() {
        return name != null;
    }

    public String getExitPointName() {
        return name;
    }

    /** The GUID of the request on the tier of this hop, when the hop's header gave one. */
    public String getRequestGuid() {
        return requestGuid;
    }

    public void setRequestGuid(String requestGuid) {
        this.requestGuid = requestGuid;
    }

    public String getAsyncName() {
        return asyncName;
    }

    public void setAsyncName(String asyncName) {
        this.asyncName = asyncName;
    }

    public boolean isAsync() {
        return asyncName != null;
    }

    public String getBackendId() {
        return backendId;
    }

    public void setBackendId(String backendId) {
        this.backendId = backendId;
    }
}
