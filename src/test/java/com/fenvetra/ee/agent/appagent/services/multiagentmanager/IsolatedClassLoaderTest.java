/*
 * Checks which classes IsolatedClassLoader takes from its parent and which it defines again from
 * the test's own class location. The static sharedObject array decides this. Its value is saved
 * when the test instance is created and restored after each test, because the test replaces it.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

public class IsolatedClassLoaderTest {

    /**
     * Where AgentConfig was loaded from; the loader defines its own copies of classes from this
     * location.
     */
    private final URL classes = AgentConfig.class.getProtectionDomain().getCodeSource().getLocation();

    private final String[] shared = IsolatedClassLoader.sharedObject;

    @After
    public void restoreSharedClasses() {
        IsolatedClassLoader.sharedObject = shared;
    }

    @Test
    public void aCloneSharesTheTypesTheHostCastsItsLifecycleToAndLoadsItsOwnCopyOfTheRest() throws Exception {
        IsolatedClassLoader loader = new IsolatedClassLoader(new URL[] {classes}, getClass().getClassLoader());
        // Shared names resolve to the parent's very Class object, MultiAgentBootstrap is defined
        // anew, and java.lang classes still come from the parent.
        assertSame(AgentConfig.class, loader.loadClass(AgentConfig.class.getName()));
        assertSame(AgentLifecycle.class, loader.loadClass(AgentLifecycle.class.getName()));
        assertNotSame(MultiAgentBootstrap.class, loader.loadClass(MultiAgentBootstrap.class.getName()));
        assertSame(String.class, loader.loadClass("java.lang.String"));

        // The empty list is set before the second loader is built. With it, even AgentConfig gets
        // its own copy, so this list alone decides sharing for that class.
        IsolatedClassLoader.sharedObject = new String[0];
        IsolatedClassLoader isolated = new IsolatedClassLoader(new URL[] {classes}, getClass().getClassLoader());
        assertNotSame(AgentConfig.class, isolated.loadClass(AgentConfig.class.getName()));
    }
}
