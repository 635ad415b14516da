package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

/**
 * Per-thread values of one type, kept in a map keyed weakly by thread so a finished thread's value goes
 * with it. Used for threads whose id is below the owner's threshold.
 */
public class ThreadKeyedStore<T> extends ConcurrentReferenceHashMap<Thread, T> {

    public ThreadKeyedStore(Class<T> type, long threadIdThreshold) {
        super(ReferenceType.WEAK, ReferenceType.STRONG);
    }
}
