/*
 * Holds a deprecated serialized snapshot of node resolution info, keyed first by component id and
 * then by node id or unresolved id, together with a timestamp, the application id and the node
 * name and local id. The resolution maps can be set directly, or left null while compressed bytes
 * and their original and compressed lengths are held instead. In that case the two map getters
 * rebuild the maps through NodeResolutionDecoder. setCompressedIpInfo fills all three compressed
 * values from one CompressedData.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SerializedField;
import com.fenvetra.ee.controller.api.dto.SerializedType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.CompressedData;

import java.util.HashMap;
import java.util.Map;

@Deprecated
@SerializedType
public class MachinesIPPortConfig implements SingularitySerializable {
    @NotSerialized
    private static final long serialVersionUID = 1L;

    @SerializedField(2)
    private long timestamp;
    /**
     * Each inner array holds the resolution entries for one node id within one component id. A
     * null map here lets the getter fall back to the compressed bytes.
     */
    @SerializedField(3)
    private Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsNodeIdVsResolutionInfo;
    @SerializedField(4)
    private long currentNodeComponentId;
    @SerializedField(5)
    private long applicationId;
    @SerializedField(6)
    private String nodeName;
    @SerializedField(7)
    private String nodeUniqueLocalId;
    // unresolved ipInfo
    @SerializedField(8)
    private Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsUnresolvedIdVsResolutionInfo;

    /**
     * These three fields carry no SerializedField number and are marked NotSerialized, unlike the
     * numbered fields above.
     */
    @NotSerialized
    int originalLength;
    @NotSerialized
    int compressedLength;
    @NotSerialized
    byte[] compressedResolutionInfo;


    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCurrentNodeComponentId() {
        return currentNodeComponentId;
    }

    public void setCurrentNodeComponentId(long currentNodeComponentId) {
        this.currentNodeComponentId = currentNodeComponentId;
    }
    
    /**
     * The result is chosen in order. A non-null stored map is returned as is. Otherwise
     * originalLength 0 gives a fresh empty HashMap, and any other length gives a map decoded from
     * this object's compressed fields. Neither the empty map nor the decoded map is stored back,
     * so every call repeats that work and changes to the returned map are not kept.
     */
    public Map<Long, Map<Long, NodeResolutionInfo[]>> getComponentIdVsNodeIdVsResolutionInfo() {
    	if ( this.componentIdVsNodeIdVsResolutionInfo != null ){
    		return componentIdVsNodeIdVsResolutionInfo;
    	} else if(originalLength == 0){
            return new HashMap<Long, Map<Long, NodeResolutionInfo[]>>();
        }

        // fall back to the compressed resolution info
        return NodeResolutionDecoder.decodeNodeResolution(this);
    }

    public void setComponentIdVsNodeIdVsResolutionInfo(Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsNodeIdVsResolutionInfo) {
    	this.componentIdVsNodeIdVsResolutionInfo = componentIdVsNodeIdVsResolutionInfo;
    }

    /**
     * This getter takes the same three steps and calls the same decoder with this object. So with
     * a null map and a nonzero originalLength, it returns whatever that single decoder call
     * produces.
     */
    public Map<Long, Map<Long, NodeResolutionInfo[]>> getComponentIdVsUnresolvedIdVsResolutionInfo() {
        if ( this.componentIdVsUnresolvedIdVsResolutionInfo != null ){
            return componentIdVsUnresolvedIdVsResolutionInfo;
        } else if(originalLength == 0){
            return new HashMap<Long, Map<Long, NodeResolutionInfo[]>>();
        }

        // fall back to the compressed resolution info
        return NodeResolutionDecoder.decodeNodeResolution(this);
    }

    public void setComponentIdVsUnresolvedIdVsResolutionInfo(Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsUnresolvedIdVsResolutionInfo) {
        this.componentIdVsUnresolvedIdVsResolutionInfo = componentIdVsUnresolvedIdVsResolutionInfo;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public void setCompressedLength(final int compressedLength) {
        this.compressedLength = compressedLength;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(final int originalLength) {
        this.originalLength = originalLength;
    }

    public byte[] getCompressedResolutionInfo() {
        return compressedResolutionInfo;
    }

    public void setCompressedResolutionInfo(final byte[] compressedResolutionInfo) {
        this.compressedResolutionInfo = compressedResolutionInfo;
    }


    /**
     * A null argument returns at once and keeps any earlier compressed values. Otherwise the
     * original length, compressed length and data bytes are all replaced from the one
     * CompressedData, so they stay consistent with each other.
     */
    public void setCompressedIpInfo(final CompressedData compressedIpInfo) {
        if (compressedIpInfo == null) {
            return;
        }
        this.setOriginalLength(compressedIpInfo.getOriginalLength());
        this.setCompressedLength(compressedIpInfo.getCompressedLength());
        this.setCompressedResolutionInfo(compressedIpInfo.getData());
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeUniqueLocalId() {
        return nodeUniqueLocalId;
    }

    public void setNodeUniqueLocalId(String nodeUniqueLocalId) {
        this.nodeUniqueLocalId = nodeUniqueLocalId;
    }

    /**
     * The text leaves out the unresolved map and the compressed bytes.
     */
    @Override
    public String toString() {
        return "" + timestamp +
            "" + componentIdVsNodeIdVsResolutionInfo +
            "" + currentNodeComponentId +
            "" + applicationId +
            "" + nodeName + '\'' +
            "" + nodeUniqueLocalId + '\'' +
            "" + originalLength +
            "" + compressedLength +
            '}';
    }
}
