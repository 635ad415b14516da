/*
 * Describes a backend call that has not been resolved yet: its id, its owning component id, its
 * destination application id, a display name, the resolution info and name-value metadata.
 */
package com.fenvetra.ee.controller.api.dto;

public class UnresolvedBackendCallInfo {
    private long id;
    private long applicationComponentId;
    private NodeResolutionInfo resolutionInfo;
    private String displayName;
    private long destinationApplicationId;
    /**
     * The setter stores the array reference itself, so later changes to the caller's array show
     * through here.
     */
    private NameValuePair[] metaInfo;

    public long getId() {
        return id;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public NodeResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    public void setResolutionInfo(NodeResolutionInfo resolutionInfo) {
        this.resolutionInfo = resolutionInfo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDestinationApplicationId() {
        return destinationApplicationId;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

}
