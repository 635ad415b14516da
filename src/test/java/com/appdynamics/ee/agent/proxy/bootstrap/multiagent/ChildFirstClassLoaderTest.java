/*
 * Checks that when two threads ask one ChildFirstClassLoader for the same class at the same
 * moment, neither sees an error and the class comes back defined by that loader.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class ChildFirstClassLoaderTest {

    public static class Loaded {
    }

    // Two threads ask the loader for the same class at once; each lookup waits a little for the other inside
    // findClass, so that both would define the class if nothing kept them apart
    @Test
    public void concurrentLoadsOfOneClassDefineItOnce() throws Exception {
        // With a count of two, each findClass call counts down and then waits up to 500 ms, so
        // both lookups are inside findClass before either defines the class; if only one thread
        // enters, it resumes after the timeout.
        final CountDownLatch bothLooking = new CountDownLatch(2);
        // The loader reads from the same directory or jar the test classes came from, so it can
        // find Loaded itself.
        URL classes = ChildFirstClassLoaderTest.class.getProtectionDomain().getCodeSource().getLocation();
        final ChildFirstClassLoader loader = new ChildFirstClassLoader(new URL[] {classes},
                ChildFirstClassLoaderTest.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                bothLooking.countDown();
                try {
                    bothLooking.await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.findClass(name);
            }
        };
        final AtomicReference<Class<?>> loaded = new AtomicReference<Class<?>>();
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Runnable load = new Runnable() {
            public void run() {
                try {
                    loaded.set(loader.loadClass(Loaded.class.getName()));
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        };
        Thread first = new Thread(load);
        Thread second = new Thread(load);
        first.start();
        second.start();
        first.join(5000);
        second.join(5000);

        // Defining one class name twice in a loader throws LinkageError, which the runnable stores
        // in failure; its text becomes the assertion message.
        assertNull(String.valueOf(failure.get()), failure.get());
        assertSame(loader, loaded.get().getClassLoader());
    }
}
