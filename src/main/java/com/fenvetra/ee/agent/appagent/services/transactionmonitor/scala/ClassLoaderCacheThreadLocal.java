/*
 * Gives each thread its own map from class loader to a cache of classes by name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Per thread, the classes looked up by name in each class loader; loaders and classes are weakly held. */
final class ClassLoaderCacheThreadLocal extends ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> {

    @Override
    protected Map<ClassLoader, Map<String, WeakReference<Class<?>>>> initialValue() {
        // A WeakHashMap lets an unloaded loader's entry vanish; the map starts empty, so an inner
        // map must be added per loader before use.
        return new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>();
    }
}
