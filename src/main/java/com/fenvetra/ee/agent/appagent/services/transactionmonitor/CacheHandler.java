/*
 * Builds the names interceptors give what they see: an object as its class name plus a hex
 * identity hash, and a method as its name plus its descriptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInfo;

/**
 * Names the interceptors give to objects and methods they see: an object by its class and identity, a method by
 * its name and descriptor.
 */
public final class CacheHandler {

    private CacheHandler() {
    }

    public static String getObjectId(Object object) {
        // The identity hash is used, so an overridden hashCode does not change the id.
        return Integer.toHexString(System.identityHashCode(object));
    }

    public static String getObjectName(Object object) {
        // The object must not be null.
        return object.getClass().getName() + '@' + getObjectId(object);
    }

    public static String getMethodDescription(ClassInfo classInfo, MethodInfo methodInfo) {
        return methodInfo.getName() + methodInfo.getDescriptor();
    }
}
