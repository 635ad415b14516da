/*
 * Immutable holder of a session name, its id and whether that id is still encrypted; it does no
 * decryption itself.
 */
package com.fenvetra.ee.agent.resolver;

/** A named session id, possibly still encrypted with the credential store's key. */
public class SessionInfo implements ResolverSession {

    private final String name;
    private final String sessionId;
    private final boolean encrypted;

    public SessionInfo(String name, String sessionId, boolean encrypted) {
        this.name = name;
        this.sessionId = sessionId;
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        // Returned as stored, so an encrypted id comes back still encrypted.
        return sessionId;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
