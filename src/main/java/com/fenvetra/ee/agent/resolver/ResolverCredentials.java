/*
 * Connection settings for the controller: host, port, SSL flag, and an optional key store file
 * with its password.
 */
package com.fenvetra.ee.agent.resolver;

/** What the agent needs to connect to the controller. */
public interface ResolverCredentials {

    String getControllerHost();

    int getControllerPort();

    boolean isSslEnabled();

    boolean hasKeyStore();

    String getKeyStoreFile();

    String getKeyStorePassword();
}
