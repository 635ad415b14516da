/*
 * Items come in groups: a provides method says whether a source ever supplies the item, a has
 * method whether it holds it now, and a getter returns it. Credentials come as ConfigGate, the
 * token as NodeNameSink and the session as SessionInfo.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * A source of the agent's credentials and metadata. A provider says which items it provides at all, and
 * whether it has each of them yet; {@link #collect()} lets it look for what it still lacks.
 */
public interface NamedExitCallCollector {

    void collect();

    boolean providesUsername();

    boolean providesCredentials();

    boolean providesToken();

    boolean providesSession();

    boolean providesHosts();

    boolean hasUsername();

    boolean hasCredentials();

    boolean hasToken();

    boolean hasSession();

    boolean hasHosts();

    String getUsername();

    ConfigGate getCredentials();

    NodeNameSink getToken();

    SessionInfo getSession();

    String[] getHosts();
}
