/*
 * A ConfigSource that passes the requested type string to StrutsNamingSchemes.getScheme and
 * returns its AgentConfig as is.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;

public class TransactionConfigProvider
  implements ConfigSource
{
  public AgentConfig getNamingScheme(String type)
  {
    return StrutsNamingSchemes.getScheme(type);
  }
}
