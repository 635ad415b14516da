/*
 * A serializable message about resolving exit-call backends to components. It carries a
 * configuration timestamp, several id and flag arrays, a full-map flag and a nested ExitCallInfo.
 * Each serialized field is tagged with a ProtoField number, starting at 2, and ProtoIgnore keeps
 * the constants out of the message. Every getter returns, and every setter stores, the caller's
 * array or object reference itself, so edits made through either side are shared. toString joins
 * field values with fixed text pieces, which are decoded once when the class loads and held in
 * TO_STRING_PARTS.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoIgnore;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionFormatter;

@ProtoMessage
public class AppAgentExitCallInfo implements SingularitySerializable {
    
    
    /**
     * Marked ProtoIgnore so the version constant is not written as a message field.
     */
    @ProtoIgnore
    private static final long serialVersionUID = 1;
    
    /** The Constant COMP_ID_FOR_NON_EXISTENT_BACKEND. */
    @ProtoIgnore
    public static final long COMP_ID_FOR_NON_EXISTENT_BACKEND = -1;
    
    /** The Constant COMP_ID_FOR_UNRESOLVED_BACKEND. */
    @ProtoIgnore
    public static final long COMP_ID_FOR_UNRESOLVED_BACKEND = 0;
    
    /**
     * Numbering starts at 2 here and in the other message classes; changing a number changes how
     * existing encoded messages map onto fields.
     */
    @ProtoField(2)
    private long configurationTimestamp;
    
    /**
     * Null until set; the getter then returns null.
     */
    @ProtoField(3)
    private long[] exitCallBackendIdsToResolveToComponent;
    
    @ProtoField(4)
    private boolean[] exitCallBackendIdsHistoricalState;
    
    @ProtoField(5)
    private boolean fullBackendResolutionMapResponse;
    
    
    /**
     * Stored by reference like the other arrays, so a caller that keeps the array it passed in can
     * still change this object's contents.
     */
    @ProtoField(6)
    private long[] resolvedBackendComponentIds;
    
    @ProtoField(7)
    private long[] agentSelfResolutionBackendIds;
    
    /**
     * May be null; toString handles that case on its own instead of calling toString on it.
     */
    @ProtoField(8)
    private ExitCallInfo exitCallInfo;

    /** Text pieces used by toString, kept XOR-encoded. */
    private static final String[] TO_STRING_PARTS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Decodes a string by XOR-ing each char with a key repeating every five chars.
     */
    private static String decode(String encoded) {
        // Works on a copy from toCharArray, so the input string is left unchanged.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five chars: 19, 4, 82, 32, 14. For example, index 7 gives 7 %
            // 5 = 2 and so key 82.
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 14;
                    break;
            }
            // XOR with the same key undoes itself, so running decode twice on a string gives back
            // the input.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded results share one String instance.
        return new String(chars).intern();
    }

    
    /**
     * @return the configurationTimestamp
     */
    public long getConfigurationTimestamp() {
        return configurationTimestamp;
    }

    
    /**
     * @param configurationTimestamp the configurationTimestamp to set
     */
    public void setConfigurationTimestamp(long configurationTimestamp) {
        this.configurationTimestamp = configurationTimestamp;
    }

    
    /**
     * @return the exitCallBackendIdsToResolveToComponent
     */
    public long[] getExitCallBackendIdsToResolveToComponent() {
        return exitCallBackendIdsToResolveToComponent;
    }

    
    /**
     * @param exitCallBackendIdsToResolveToComponent the exitCallBackendIdsToResolveToComponent to set
     */
    public void setExitCallBackendIdsToResolveToComponent(long[] exitCallBackendIdsToResolveToComponent) {
        this.exitCallBackendIdsToResolveToComponent = exitCallBackendIdsToResolveToComponent;
    }

    
    /**
     * @return the exitCallBackendIdsHistoricalState
     */
    public boolean[] getExitCallBackendIdsHistoricalState() {
        return exitCallBackendIdsHistoricalState;
    }

    
    /**
     * @param exitCallBackendIdsHistoricalState the exitCallBackendIdsHistoricalState to set
     */
    public void setExitCallBackendIdsHistoricalState(boolean[] exitCallBackendIdsHistoricalState) {
        this.exitCallBackendIdsHistoricalState = exitCallBackendIdsHistoricalState;
    }

    
    /**
     * @return the fullBackendResolutionMapResponse
     */
    public boolean isFullBackendResolutionMapResponse() {
        return fullBackendResolutionMapResponse;
    }

    
    /**
     * @param fullBackendResolutionMapResponse the fullBackendResolutionMapResponse to set
     */
    public void setFullBackendResolutionMapResponse(boolean fullBackendResolutionMapResponse) {
        this.fullBackendResolutionMapResponse = fullBackendResolutionMapResponse;
    }

    
    /**
     * @return the resolvedBackendComponentIds
     */
    public long[] getResolvedBackendComponentIds() {
        return resolvedBackendComponentIds;
    }

    
    /**
     * @param resolvedBackendComponentIds the resolvedBackendComponentIds to set
     */
    public void setResolvedBackendComponentIds(long[] resolvedBackendComponentIds) {
        this.resolvedBackendComponentIds = resolvedBackendComponentIds;
    }

    
    /**
     * @return the agentSelfResolutionBackendIds
     */
    public long[] getAgentSelfResolutionBackendIds() {
        return agentSelfResolutionBackendIds;
    }

    
    /**
     * @param agentSelfResolutionBackendIds the agentSelfResolutionBackendIds to set
     */
    public void setAgentSelfResolutionBackendIds(long[] agentSelfResolutionBackendIds) {
        this.agentSelfResolutionBackendIds = agentSelfResolutionBackendIds;
    }

    
    /**
     * @return the exitCallInfo
     */
    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    
    /**
     * @param exitCallInfo the exitCallInfo to set
     */
    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }
    
    @Override
    public String toString() {
        // Entries of TO_STRING_PARTS are read out of order (6, 4, 7, 2, 1, 3, 0, 5), so changing
        // the array means changing these indices to match. Entry 5 stands in when exitCallInfo is
        // null. The (Object) casts decide which CollectionFormatter.arrayToString overload the
        // compiler picks for the long arrays; the boolean array is passed without one.
        return TO_STRING_PARTS[6] + this.configurationTimestamp + TO_STRING_PARTS[4]
            + CollectionFormatter.arrayToString((Object) this.exitCallBackendIdsToResolveToComponent)
            + TO_STRING_PARTS[7] + CollectionFormatter.arrayToString(this.exitCallBackendIdsHistoricalState)
            + TO_STRING_PARTS[2] + this.fullBackendResolutionMapResponse + TO_STRING_PARTS[1]
            + CollectionFormatter.arrayToString((Object) this.resolvedBackendComponentIds)
            + TO_STRING_PARTS[3] + CollectionFormatter.arrayToString((Object) this.agentSelfResolutionBackendIds) + TO_STRING_PARTS[0]
            + (this.exitCallInfo == null ? TO_STRING_PARTS[5] : this.exitCallInfo.toString()) + "";
    }
    
}
