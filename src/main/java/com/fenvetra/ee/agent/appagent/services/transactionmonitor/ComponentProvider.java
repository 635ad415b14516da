/*
 * One-method interface; implementations decide where the component's configuration channel comes
 * from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

/** Gives the channel that names the component (tier) this agent reports for. */
public interface ComponentProvider {

    IConfigurationChannel getComponent();
}
