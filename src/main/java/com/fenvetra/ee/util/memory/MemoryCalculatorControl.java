/*
 * Shared state the sizers consult on every measurement. The exclusion sets and limits are swapped
 * in whole through volatile fields. The minute's sample count is guarded by takeSample's lock. The
 * cut-short counts per object id sit in a concurrent map.
 */
package com.fenvetra.ee.util.memory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The settings of a memory calculator: classes (by name) and libraries (by package prefix) whose objects are not
 * measured, how many measurements a minute may take, and after how many measurements cut short at the object limit
 * an object is measured no more (0: never given up).
 */
public class MemoryCalculatorControl {

    private volatile Set<String> classes = Collections.emptySet();
    private volatile Set<String> libs = Collections.emptySet();
    private volatile int samplesPerMinute;
    private volatile int badThreshold;
    private final ConcurrentHashMap<Long, AtomicInteger> badCounts = new ConcurrentHashMap<Long, AtomicInteger>();
    private long minuteStart;
    private int samplesThisMinute;

    public void setMemorySizeClasses(Set<String> classes) {
        // Copied, so later changes to the caller's set do not reach readers; null clears the
        // exclusions.
        this.classes = classes == null ? Collections.<String>emptySet() : new HashSet<String>(classes);
    }

    public void setMemorySizeLibs(Set<String> libs) {
        this.libs = libs == null ? Collections.<String>emptySet() : new HashSet<String>(libs);
    }

    public void setMemorySizeSamplesPerMinute(int samplesPerMinute) {
        this.samplesPerMinute = samplesPerMinute;
    }

    public void setBadThreshold(int badThreshold) {
        this.badThreshold = badThreshold;
    }

    /** Whether one more measurement fits in this minute's quota; counts it when it does. */
    synchronized boolean takeSample(long now) {
        // A minute starts at the first call after the previous minute ran out, not on a clock
        // minute. With a quota of 2 and minuteStart 0, calls at 1000 and 2000 pass, a call at 3000
        // is refused, and a call at 61000 starts a new minute and passes.
        if (now - minuteStart >= 60000L) {
            minuteStart = now;
            samplesThisMinute = 0;
        }
        // A quota of 0 or less means there is no quota.
        if (samplesPerMinute > 0 && samplesThisMinute >= samplesPerMinute) {
            return false;
        }
        samplesThisMinute++;
        return true;
    }

    boolean isGivenUp(long id) {
        AtomicInteger count = badCounts.get(id);
        return badThreshold > 0 && count != null && count.get() >= badThreshold;
    }

    /** Counts a measurement of the object cut short; returns the count. */
    int markBad(long id) {
        // If two threads both find no counter, putIfAbsent keeps the first counter stored and the
        // other thread uses it, so no mark is lost.
        AtomicInteger count = badCounts.get(id);
        if (count == null) {
            AtomicInteger fresh = new AtomicInteger();
            count = badCounts.putIfAbsent(id, fresh);
            if (count == null) {
                count = fresh;
            }
        }
        return count.incrementAndGet();
    }

    int getBadThreshold() {
        return badThreshold;
    }

    boolean isExcluded(String className) {
        if (classes.contains(className)) {
            return true;
        }
        for (String lib : libs) {
            // A plain prefix test: a lib of "com.ex" also excludes "com.exotic.Bar", so a trailing
            // dot limits it to one package tree.
            if (className.startsWith(lib)) {
                return true;
            }
        }
        return false;
    }
}
