/*
 * Delegates to ClassLoaderUtil.isClassAvailable, so the same loaders and rules decide whether a
 * class is present.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

/**
 * Checks made on the application's classes before instrumenting them.
 */
public class ClassLoaderChecks {

    public static boolean isPresent(String className) {
        return ClassLoaderUtil.isClassAvailable(className);
    }
}
