package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfig;
import com.fenvetra.ee.agent.commonservices.ServiceHandler;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class AgentConfigTest {

    private final AgentConfig config = AgentConfig.getInstance();

    private final List<String> seen = new ArrayList<String>();

    private final ServiceHandler recorder = (name, value) -> seen.add(name + "=" + value);

    @Before
    public void reset() {
        config.setXmlConfig(new XmlConfig());
        config.updateProperties(new HashMap<String, String>());
    }

    private static Map<String, String> props(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void aHandlerGetsTheCurrentValueAtOnceAndThenOnlyChangedValues() {
        config.updateProperties(props("poll", "10"));
        config.registerServiceHandler("poll", recorder);
        config.updateProperties(props("poll", "10"));
        config.updateProperties(props("poll", "20"));
        config.updateProperties(props("other", "1"));
        assertEquals("[poll=10, poll=20]", seen.toString());
    }

    @Test
    public void aFailingHandlerDoesNotKeepTheOthersFromTheirValues() {
        config.registerServiceHandler("bad", (name, value) -> {
            throw new IllegalStateException("handler fails");
        });
        config.registerServiceHandler("good", recorder);
        config.updateProperties(props("bad", "1", "good", "2"));
        assertEquals("[good=2]", seen.toString());
        assertEquals("1", config.getProperty("bad"));
    }

    @Test
    public void numbersFallBackToTheDefaultWhenMissingOrMalformed() {
        config.updateProperties(props("n", "42", "m", "x"));
        assertEquals(42, config.getInt("n", 7));
        assertEquals(7, config.getInt("m", 7));
        assertEquals(7, config.getInt("missing", 7));
        assertEquals("d", config.getPropertyOrDefault("missing", "d"));
    }
}
