package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * What every kind of agent shares: its version (from the agent jar) and its switch on the agent's enabled state.
 */
public abstract class BaseKernel implements AgentContract {

    public String getVersion() {
        return BaseKernel.class.getPackage().getImplementationVersion();
    }

    public void enable(Object state, Logger logger) {
        AgentKernel.getInstance().setEnabled(true);
        logger.info(getKernelName() + " enabled: " + state);
    }

    public void disable() {
        AgentKernel.getInstance().setEnabled(false);
    }
}
