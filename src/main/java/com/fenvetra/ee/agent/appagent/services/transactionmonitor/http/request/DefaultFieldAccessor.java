/*
 * Answers the listener's question by checking a class's name, not the Class itself, against the
 * keys of ReflectiveLookup's path map. As a result, same-named classes from different loaders all
 * count as registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ClassRegistryListener;

/** Accepts, while searching a request's fields, the wrapped objects of a class with a known access path. */
class DefaultFieldAccessor implements ClassRegistryListener {

    public boolean hasRegisteredType(Class type) {
        return ReflectiveLookup.getPathsByClass().containsKey(type.getName());
    }
}
