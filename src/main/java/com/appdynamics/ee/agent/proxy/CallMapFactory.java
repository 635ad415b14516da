/*
 * The table is indexed by Type ordinal. JS gets 1 and every other type keeps Java's default 0, so
 * only JS reaches a numbered case.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

/**
 * Maps an allocation element's protobuf type to the case number of ProtoDtoConverter's call type switch.
 */
final class CallMapFactory {
    static final int[] typeMap = new int[PHPAgentProtobufs.AllocationElement.Type.values().length];

    static {
        typeMap[PHPAgentProtobufs.AllocationElement.Type.JS.ordinal()] = 1;
    }

    private CallMapFactory() {
    }
}
