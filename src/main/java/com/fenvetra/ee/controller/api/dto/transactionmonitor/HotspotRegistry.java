/*
 * Builds ResolvedCall objects from dotted name parts and tracks registered calls in a concurrent
 * map used as a set. register adds a call, release removes it, and clear empties the registry.
 * Which calls count as the same follows ResolvedCall's equals and hashCode.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HotspotRegistry {
    private static final Map<ResolvedCall, Boolean> registered = new ConcurrentHashMap<ResolvedCall, Boolean>();

    public static ResolvedCall createCall(String name, CallType type) {
        return new ResolvedCall(name, type);
    }

    public static ResolvedCall createCall(String first, String second, CallType type) {
        return new ResolvedCall(join(first, second), type);
    }

    public static ResolvedCall createCall(String first, String second, String third, CallType type) {
        // Joins left to right, so "com.x", "Foo" and "run" give "com.x.Foo.run".
        return new ResolvedCall(join(join(first, second), third), type);
    }

    public static ResolvedCall createCall(String first, String second, String third, String fourth, CallType type) {
        return new ResolvedCall(join(join(join(first, second), third), fourth), type);
    }

    /**
     * Joins with a dot and skips null or empty parts: ("a", "b") gives "a.b", ("a", null) gives
     * "a", and (null, "b") gives "b".
     */
    private static String join(String a, String b) {
        if (a == null || a.length() == 0) {
            return b == null ? "" : b;
        }
        return b == null || b.length() == 0 ? a : a + "." + b;
    }

    public static void register(ResolvedCall call) {
        registered.put(call, Boolean.TRUE);
    }

    public static void release(ResolvedCall call) {
        registered.remove(call);
    }

    public static void clear() {
        registered.clear();
    }
}
