/*
 * Holds two shared registries: an ordered list of class-name patterns and a map from each pattern
 * to its reported name. Both are concurrent collections, so they can be read while being filled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The known JMS providers, in the order they are tried: a part of the class names of a provider, and the name the
 * provider is reported under. No provider is known yet, so every destination gets the default name.
 */
final class DestinationPatterns {

    static final List<String> patterns = new CopyOnWriteArrayList<String>();

    /**
     * Keyed by the entries of patterns.
     */
    static final Map<String, String> namesByPattern = new ConcurrentHashMap<String, String>();

    private DestinationPatterns() {
    }
}
