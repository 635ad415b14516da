/*
 * Checks that while one thread keeps reapplying the same property map, a reader on another thread
 * never finds the key missing.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class AgentConfigTest {

    @Test
    public void aReaderNeverMissesAPropertyWhileTheSameValuesAreAppliedAgain() throws Exception {
        final Map<String, String> props = Collections.singletonMap("agent-config-test-key", "v");
        final AgentConfig config = AgentConfig.getInstance();
        config.updateProperties(props);
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 200000; i++) {
                config.updateProperties(props);
            }
        });
        writer.start();
        int missing = 0;
        // The main thread polls for as long as the writer's 200000 updates run; any null read is
        // counted, and one is enough to fail the test.
        while (writer.isAlive()) {
            if (config.getProperty("agent-config-test-key") == null) {
                missing++;
            }
        }
        writer.join();
        assertEquals(0, missing);
    }
}
