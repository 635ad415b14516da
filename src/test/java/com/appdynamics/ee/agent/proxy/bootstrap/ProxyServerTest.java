/*
 * Exercises ProxyServer.toProperties on start-node requests with and without ports, after setting
 * the proxy's own port to 7000.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import static org.junit.Assert.fail;

import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;
import com.appdynamics.ee.agent.proxy.standin.LanguageAgentStandIn;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import org.junit.Test;

public class ProxyServerTest {

    // With the start socket on a TCP port, a node's sockets are TCP ports too: a start-node request that does not
    // give them is refused, so no node is started for it; the stand-in's request gives both and is taken.
    @Test
    public void aStartNodeRequestWithoutItsPortsStartsNoNodeOnTcp() throws Exception {
        ProxyServer.setPort(7000);
        StartNodeRequest withPorts = LanguageAgentStandIn.startNodeRequest(7001, 7002);
        // Must return normally; an exception here fails the test before the refusal is checked.
        ProxyServer.toProperties(withPorts);

        // toBuilder leaves withPorts untouched; only the copy loses both ports.
        StartNodeRequest withoutPorts = withPorts.toBuilder().clearRequestPort().clearReportingPort().build();
        try {
            ProxyServer.toProperties(withoutPorts);
            fail("a start-node request without ports was taken");
        } catch (ConfigurationException expected) {
        }
    }
}
