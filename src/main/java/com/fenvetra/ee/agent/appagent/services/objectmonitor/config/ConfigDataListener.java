/*
 * Registered as a configuration listener, it forwards any new monitored-object operations in each
 * controller answer to the collector of the facade it was built with. An answer bringing nothing
 * new leads to no call.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.CollectionFactory;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest;

/**
 * The listener the object monitoring registers for its configuration data; it holds the operations the data is for.
 */
public class ConfigDataListener implements ConfigListener {

    private final CollectionFactory operations;

    public ConfigDataListener(CollectionFactory operations) {
        this.operations = operations;
    }

    /** The new operations on monitored objects that the controller's answer brings go to the object monitor. */
    public void onConfigurationReceived(RestRequest answer) {
        AppAgentOperationInfo info = answer.getAppAgentOperationInfo();
        // Answers without operation info, or with a null or empty list, are ignored, so
        // processOperations only ever receives a non-empty list.
        if (info != null && info.getNewOperations() != null && !info.getNewOperations().isEmpty()) {
            operations.getCollector().processOperations(info.getNewOperations());
        }
    }
}
