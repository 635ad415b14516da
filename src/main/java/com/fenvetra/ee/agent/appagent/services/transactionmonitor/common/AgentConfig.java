/*
 * A diagnostic data entry built with null as its fourth constructor value and then given the
 * properties; AbstractMonitor keys its maps by this entry's key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.Map;

/** What a monitor registers with the controller for one entity: its key, name, summary and details. */
public class AgentConfig extends ApplicationDiagnosticData {

    public AgentConfig(String key, String name, String summary, Map<String, String> properties) {
        super(key, name, summary, null);
        setProperties(properties);
    }
}
