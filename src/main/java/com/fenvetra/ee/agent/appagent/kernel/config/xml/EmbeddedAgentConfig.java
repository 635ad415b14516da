/*
 * Opens the agent's default configuration source for the embedded case, the same source
 * CollectionFactory opens.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The configuration the agent reads when the kernel is told to use the one inside the agent jar.
 */
class EmbeddedAgentConfig {

    static InputStream getSource() throws FileNotFoundException {
        return AgentXmlConfig.getDefaultSource();
    }
}
