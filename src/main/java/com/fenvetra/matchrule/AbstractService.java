package com.fenvetra.matchrule;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

/** Base of the kernel services that implement the whole service life cycle themselves. */
public abstract class AbstractService implements AgentService
{
}
