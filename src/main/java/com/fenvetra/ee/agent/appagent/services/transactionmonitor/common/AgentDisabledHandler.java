/*
 * Keeps a path per tagged object in one WeakHashMap, so an entry lasts only while the object is
 * still referenced elsewhere. Every access synchronizes on the map, because WeakHashMap is not
 * thread-safe on its own. Keys compare by equals, so equal objects share one tag, and tagging
 * again replaces the path. Null objects are ignored when tagging and give null on lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the paths the interceptors tag application objects with (web socket endpoints and their requests), and
 * lets them go when monitoring is switched off or the agent is disabled.
 */
public final class AgentDisabledHandler {

    private static final Map<Object, String> TAGS = new WeakHashMap<Object, String>();

    private AgentDisabledHandler() {
    }

    public static void tagTarget(Object target, String path) {
        tag(target, path);
    }

    public static void tagRequest(Object request, String path) {
        tag(request, path);
    }

    /** The path the object was tagged with, null when it was not. */
    public static String getPath(Object object) {
        if (object == null) {
            return null;
        }
        synchronized (TAGS) {
            return TAGS.get(object);
        }
    }

    private static void tag(Object object, String path) {
        if (object != null) {
            synchronized (TAGS) {
                TAGS.put(object, path);
            }
        }
    }

    /** Monitoring was switched off: the tags are no longer needed. */
    public static void handleDisabled() {
        // Clears every tag, the same as reset.
        reset();
    }

    public static void reset() {
        synchronized (TAGS) {
            TAGS.clear();
        }
    }
}
