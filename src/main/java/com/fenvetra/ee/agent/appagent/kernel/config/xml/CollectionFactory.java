package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the configuration the config watcher reads when the configuration comes from the class path.
 */
class CollectionFactory {

    /**
     * Delegates to AgentXmlConfig.getDefaultSource, so this source and the embedded one are read
     * from the same place.
     */
    static InputStream openClasspathConfig() throws FileNotFoundException {
        return AgentXmlConfig.getDefaultSource();
    }
}
