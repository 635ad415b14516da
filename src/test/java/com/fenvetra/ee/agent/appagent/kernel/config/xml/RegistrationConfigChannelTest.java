/*
 * Checks RegistrationConfigChannel as it hands a parsed configuration answer to its named
 * listeners. The XmlConfigWatcher shares its XmlConfig with the AgentConfig singleton. The watcher
 * passes the answer's node properties to the service listener that records them. It also writes
 * the applied timestamp into the next request. A second test checks that a listener that throws
 * does not stop the others.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A configuration answer reaches the listeners through the channel. The answer's XML names are hidden in the first
 * commit, so the test hands the channel an answer already parsed.
 */
public class RegistrationConfigChannelTest {

    private final List<String> changes = new ArrayList<String>();

    private static RestRequest request() {
        return new RestRequest(new LoggerAdapter(Logger.getLogger(RegistrationConfigChannelTest.class.getName())),
                "127.0.0.1", 9, "");
    }

    private RegistrationConfigChannel channel;

    private XmlConfigWatcher watcher;

    @Before
    public void createChannelAndWatcher() {
        XmlConfig xmlConfig = new XmlConfig();
        // The singleton AgentConfig and the watcher are given the same XmlConfig.
        AgentConfig.getInstance().setXmlConfig(xmlConfig);
        channel = new RegistrationConfigChannel(new ChannelParams("127.0.0.1", 9, "app", "/agent", "/agent", "tier",
                "node", new NodeNameSink("app", "tier", "node", true), null));
        // The name is unique per run and the file does not exist, so the watcher starts with no
        // properties from a file.
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-agent-config-" + System.nanoTime());
        watcher = new XmlConfigWatcher(missing.getPath(), xmlConfig);
        ServicePropertyListener listener = (service, key, value) -> changes.add(service + "/" + key + "=" + value);
        // Records every change for service "svc" and key "k" as "svc/k=value".
        watcher.addListener("svc", "k", listener);
    }

    private static RestRequest answer() {
        RestRequest answer = request();
        // The answer carries node properties with timestamp 5 and k=1.
        answer.setNodeProperties(new NodeProperties(5L, new NameValuePair[] {new NameValuePair("k", "1")}));
        return answer;
    }

    @Test
    public void theNodePropertiesOfAnAnswerReachTheConfigurationWatcherAndItsNextRequest() {
        channel.addListener("watcher", watcher);

        channel.applyConfiguration(answer());

        assertEquals("[svc/k=1]", changes.toString());
        // Applying one answer counts as one full configuration request.
        assertEquals(1, channel.getFullConfigRequestsCount());
        RestRequest next = request();
        // beforeRequest copies the timestamp 5 of the applied properties into the outgoing
        // request.
        watcher.beforeRequest(next);
        assertEquals(5L, next.getNodeProperties().getTimestamp());
    }

    @Test
    public void aFailingListenerDoesNotKeepTheAnswerFromTheOthers() {
        // This listener is added before the watcher and always throws. The watcher must still
        // receive the answer.
        channel.addListener("failing", new ConfigListener() {
            public void configure(RestRequest answer) {
                throw new IllegalStateException("cannot apply");
            }
        });
        channel.addListener("watcher", watcher);

        channel.applyConfiguration(answer());

        assertEquals("[svc/k=1]", changes.toString());
    }
}
