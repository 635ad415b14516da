/*
 * Two lookup tables indexed by ordinal, built once in the static initializer. Any enum value not
 * set here keeps Java's default 0.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.ASyncMessage;
import appdynamics.pb.PHPAgentProtobufs.ASyncRequest;

/**
 * Maps the message type enums to the case numbers of the proxy's dispatch switches; 0 means not handled.
 */
final class MessageTypeMap {
    static final int[] typeIndex = new int[ASyncRequest.Type.values().length];
    static final int[] messageTypeCases = new int[ASyncMessage.Type.values().length];

    static {
        // Request types: CONFIG is case 1 and BT_INFO is case 2, so typeIndex[BT_INFO.ordinal()]
        // gives 2.
        typeIndex[ASyncRequest.Type.CONFIG.ordinal()] = 1;
        typeIndex[ASyncRequest.Type.BT_INFO.ordinal()] = 2;

        // Six message types map to cases 1 through 6 in the order written here; any other type
        // gives 0.
        messageTypeCases[ASyncMessage.Type.BT_DETAILS.ordinal()] = 1;
        messageTypeCases[ASyncMessage.Type.SELF_RE_RESOLUTION.ordinal()] = 2;
        messageTypeCases[ASyncMessage.Type.PROCESS_SNAPSHOT.ordinal()] = 3;
        messageTypeCases[ASyncMessage.Type.APP_EXCEPTION.ordinal()] = 4;
        messageTypeCases[ASyncMessage.Type.INSTANCE_DATA.ordinal()] = 5;
        messageTypeCases[ASyncMessage.Type.CUSTOM_METRIC.ordinal()] = 6;
    }

    private MessageTypeMap() {
    }
}
