/*
 * Pairs the resolver with the long-wait flag. Both are fixed at construction, which only code in
 * this package can call.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.CredentialResolver;

/**
 * Where the agent's controller settings come from: the resolver that collects them, and whether collecting them may
 * take long (a callback resolves part of them while the application starts).
 */
public class ConfigurationSource {

    private final CredentialResolver resolver;
    private final boolean longWait;

    ConfigurationSource(CredentialResolver resolver, boolean longWait) {
        this.resolver = resolver;
        this.longWait = longWait;
    }

    public CredentialResolver getResolver() {
        return resolver;
    }

    public boolean isLongWait() {
        return longWait;
    }
}
