/*
 * Looks up the resource named by AgentKernel3.configFileName through this class's own class
 * loader.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The agent configuration file that ships inside the agent jar.
 */
public class AgentXmlConfig {

    public static InputStream getDefaultSource() throws FileNotFoundException {
        InputStream in = AgentXmlConfig.class.getClassLoader().getResourceAsStream(AgentKernel3.configFileName);
        // A missing resource becomes a FileNotFoundException, so callers never get null; the
        // caller must close the returned stream.
        if (in == null) {
            throw new FileNotFoundException("No embedded agent configuration " + AgentKernel3.configFileName);
        }
        return in;
    }
}
