package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.CollectionFactory;

/**
 * The listener the object monitoring registers for its configuration data; it holds the operations the data is for.
 */
public class ConfigDataListener implements ConfigListener {

    private final CollectionFactory operations;

    public ConfigDataListener(CollectionFactory operations) {
        this.operations = operations;
    }
}
