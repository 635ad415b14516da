/*
 * Appends sources to a copy-on-write list, so threads may register without locking; registering
 * one source twice keeps both entries.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The memory metric sources registered by the services.
 */
public class MemoryInfoRegistry {

    private static final List<Object> sources = new CopyOnWriteArrayList<Object>();

    public static void register(Object source) {
        sources.add(source);
    }
}
