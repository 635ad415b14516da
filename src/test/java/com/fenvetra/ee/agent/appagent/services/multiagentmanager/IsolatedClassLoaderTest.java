package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

public class IsolatedClassLoaderTest {

    private final URL classes = AgentConfig.class.getProtectionDomain().getCodeSource().getLocation();

    @After
    public void unshare() {
        IsolatedClassLoader.sharedObject = new String[0];
    }

    @Test
    public void aCloneLoadsItsOwnCopyUnlessTheClassIsShared() throws Exception {
        IsolatedClassLoader loader = new IsolatedClassLoader(new URL[] {classes}, getClass().getClassLoader());
        assertNotSame(AgentConfig.class, loader.loadClass(AgentConfig.class.getName()));
        assertSame(String.class, loader.loadClass("java.lang.String"));

        IsolatedClassLoader.sharedObject = new String[] {".*\\.AgentConfig"};
        IsolatedClassLoader sharing = new IsolatedClassLoader(new URL[] {classes}, getClass().getClassLoader());
        assertSame(AgentConfig.class, sharing.loadClass(AgentConfig.class.getName()));
    }
}
