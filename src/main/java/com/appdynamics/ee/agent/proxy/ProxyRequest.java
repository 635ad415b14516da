/*
 * A mutable holder. Both arrays are stored and returned as given, not copied, so the caller and
 * the holder share them.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * A request taken off the agent socket: the sender's identity and the request bytes.
 */
class ProxyRequest {
    private byte[] identity;
    private byte[] payload;

    void setIdentityBytes(byte[] identity) {
        this.identity = identity;
    }

    byte[] getIdentity() {
        return identity;
    }

    void setPayload(byte[] payload) {
        this.payload = payload;
    }

    byte[] getPayload() {
        return payload;
    }
}
