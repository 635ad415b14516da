/*
 * Tries the context class loader first, then the system loader, skipping either one when it is
 * null.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

/**
 * Tells whether the application can load a class.
 */
public class ClassLoaderUtil {

    /**
     * @return true if the class is found by the current thread's context class loader or the system class loader
     */
    public static boolean isClassAvailable(String className) {
        ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader()};
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            // A LinkageError, such as a class whose dependency is missing, counts as absent from
            // this loader instead of failing the check.
            try {
                // Initialization is off, so the check runs none of the class's static
                // initializers.
                Class.forName(className, false, loader);
                return true;
            } catch (ClassNotFoundException e) {
                // try the next loader
            } catch (LinkageError e) {
                // try the next loader
            }
        }
        return false;
    }
}
