/*
 * Puts a running agent loader for a node into the manager's running-agent map, then asks the
 * manager to start that same node again. The test passes only if the map still holds that same
 * loader object. First, a fresh map and a temporary runtime directory are set on the manager
 * through RunningKernel.set, so the test does not depend on earlier state.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import static org.junit.Assert.assertSame;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Test;

public class ProxyMultiNodeManagerTest {

    // A start request for a node whose agent already runs, where fetching that agent's configuration answer fails
    // (its loader has none of the classes the fetch asks for)
    @Test
    public void failedConfigFetchKeepsTheRunningAgent() throws Exception {
        ProxyMultiNodeManager manager = ProxyMultiNodeManager.getInstance();
        String runtimeDir = Files.createTempDirectory("proxy-runtime").toString();
        RunningKernel.set(manager, MultiAgentManagerService.class, "mapOfAgents", new ConcurrentKeyedMap<>());
        RunningKernel.set(manager, MultiAgentManagerService.class, "originalAgentRuntimeDir", runtimeDir);
        Properties node = new Properties();
        ProxyAgentLoader running = new ProxyAgentLoader(1, runtimeDir, manager, node);
        // A URLClassLoader with no URLs and a null parent sees only bootstrap classes, so every
        // agent class the fetch asks for is missing.
        running.setAgentClassLoader(new URLClassLoader(new URL[0], null));
        ProxyMultiNodeManager.getRunningAgents(manager).put(running.getNodeConfig(), running);

        manager.startProxy(node);

        assertSame(running, ProxyMultiNodeManager.getRunningAgents(manager).get(running.getNodeConfig()));
    }
}
