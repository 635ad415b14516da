/*
 * Holds one closed batch of collections through weak references, so the batch does not keep them
 * from being garbage collected.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One closed batch of the collections captured in a sampling period; the collections are held weakly.
 */
public class NamedExitCallCollector {

    private final List<WeakReference<Object>> samples;

    NamedExitCallCollector(List<WeakReference<Object>> samples) {
        this.samples = samples;
    }

    /** The collections of the batch that are still alive. */
    public List<Object> getSamples() {
        // Builds a new list on every call and skips references already cleared, so the result may
        // shrink between calls.
        List<Object> live = new ArrayList<Object>(samples.size());
        for (WeakReference<Object> sample : samples) {
            Object o = sample.get();
            if (o != null) {
                live.add(o);
            }
        }
        return live;
    }
}
