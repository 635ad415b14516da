/*
 * An agent service that accepts configuration change listeners, each registered under a service
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.ConfigDataChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

public interface MonitorService extends AgentService {
    void registerService(String svcname, ConfigDataChangeListener listener);
}
