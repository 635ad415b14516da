/*
 * Gives every hotspot method an index, keyed by class and method name, and tracks in isExitArray
 * whether the method at each index is an exit point. All updates are synchronized on the class;
 * isExitArray is volatile and is swapped for a larger copy when an index outgrows it.
 */
package com.fenvetra.ee.agent.appagent.boot.hotspot;

import java.util.HashMap;
import java.util.Map;

/**
 * The methods timed for hotspots, each under an index; {@link #isExitArray} says by index
 * whether the method is an exit point.
 */
public class HotspotDirectory {

    /**
     * Starts with 64 slots and only grows.
     */
    public static volatile boolean[] isExitArray = new boolean[64];
    private static final Map<String, Integer> indexes = new HashMap<String, Integer>();
    private static final Map<String, String> transactionData = new HashMap<String, String>();
    private static final Map<String, long[]> signatures = new HashMap<String, long[]>();

    public static synchronized int registerHotspotMethod(String className, String methodName, boolean isExit, String data) {
        int index = registerGenericClassHotspotMethod(className, methodName, isExit);
        // Stores the data under the same key as the index, replacing any earlier data for that
        // method.
        transactionData.put(key(className, methodName), data);
        return index;
    }

    public static synchronized int registerGenericClassHotspotMethod(String className, String methodName, boolean isExit) {
        String key = key(className, methodName);
        Integer index = indexes.get(key);
        if (index == null) {
            // New indexes count up from 0 in order of first registration; a method registered
            // again keeps its index but has its exit flag overwritten.
            index = indexes.size();
            indexes.put(key, index);
        }
        // Indexes grow one at a time, so at most one slot past the end is ever needed: index 64 on
        // a 64-slot array grows it to 128.
        if (index >= isExitArray.length) {
            boolean[] grown = new boolean[index * 2];
            System.arraycopy(isExitArray, 0, grown, 0, isExitArray.length);
            // The full copy is made before the volatile field is set, so readers see either the
            // old array or the complete new one.
            isExitArray = grown;
        }
        isExitArray[index] = isExit;
        return index;
    }

    public static synchronized void defineMethodSignature(String className, String methodName, long first, long second) {
        signatures.put(key(className, methodName), new long[]{first, second});
    }

    /** Whether the registered method is an exit point; the default for a method not registered. */
    public static synchronized boolean isHotspotMethodExit(String className, String methodName, boolean defaultExit) {
        Integer index = indexes.get(key(className, methodName));
        // A method never registered gets the caller's default.
        return index == null ? defaultExit : isExitArray[index];
    }

    private static String key(String className, String methodName) {
        // Slashes become dots, so "a/b/C" and "a.b.C" give the same key "a.b.C.method".
        return className.replace('/', '.') + '.' + methodName;
    }
}
