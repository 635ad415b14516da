/*
 * Holds, for one class, the class matcher and the interceptor binding used to count its instances,
 * for callers to read back. Both are fixed at construction and cannot change.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * The class matcher and interceptor binding that count the instances of one class.
 */
class InstanceCountEntry {

    private final ClassMatcher3 classMatcher;
    private final InterceptorBinding interceptorBinding;

    InstanceCountEntry(InstanceCountManager manager, ClassMatcher3 classMatcher, InterceptorBinding interceptorBinding,
                       Object state) {
        this.classMatcher = classMatcher;
        this.interceptorBinding = interceptorBinding;
    }

    ClassMatcher3 getClassMatcher() {
        return classMatcher;
    }

    InterceptorBinding getInterceptorBinding() {
        return interceptorBinding;
    }
}
