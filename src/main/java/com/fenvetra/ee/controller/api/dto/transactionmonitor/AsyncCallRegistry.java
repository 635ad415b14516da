/*
 * Pools CallElement objects for reuse. newElement and create take one from a shared concurrent
 * queue or build a new one, and release resets an element before returning it.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncCallRegistry {
    private static final Queue<CallElement> free = new ConcurrentLinkedQueue<CallElement>();

    public static CallElement newElement() {
        CallElement e = free.poll();
        return e == null ? new CallElement() : e;
    }

    public static CallElement create() {
        return newElement();
    }

    public static void release(CallElement element) {
        element.reset();
        // The element was reset first, so whoever takes it next gets cleared state.
        free.offer(element);
    }

    public static void clear() {
        free.clear();
    }
}
