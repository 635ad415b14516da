/*
 * Maps each thread to its task queue, with thread-safe register and lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The task queue of each recording thread, kept while the thread lives. */
class ThreadQueueRegistry {

    /**
     * Weak keys let an ended thread be dropped along with its queue. WeakHashMap is not
     * thread-safe itself, which is why both methods are synchronized.
     */
    private final Map<Thread, ConcurrentLinkedQueue<QueuedMetricTask>> queues =
            new WeakHashMap<Thread, ConcurrentLinkedQueue<QueuedMetricTask>>();

    synchronized void register(Thread thread, ConcurrentLinkedQueue<QueuedMetricTask> queue) {
        queues.put(thread, queue);
    }

    synchronized ConcurrentLinkedQueue<QueuedMetricTask> lookup(Thread thread) {
        // A null thread gives null without touching the map.
        return thread == null ? null : queues.get(thread);
    }
}
