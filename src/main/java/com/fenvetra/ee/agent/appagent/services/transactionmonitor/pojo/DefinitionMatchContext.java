/*
 * Pairs a match point definition, fixed at construction, with two flags that are false until their
 * setters run. It is attached to a binding so the interceptor can read all three.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * The match point definition a POJO interceptor binding serves: whether it is a secondary (service endpoint) rule
 * and whether the agent's own configuration defined it.
 */
public class DefinitionMatchContext implements BciConfigurable
{
    /**
     * Not checked for null, so getDefinition returns whatever was passed.
     */
    private final CustomMatchPointDefinition definition;
    /**
     * The flags are plain fields without volatile or locking, so they are meant to be set before
     * the context is shared.
     */
    private boolean secondary;
    private boolean agentDefined;

    public DefinitionMatchContext(CustomMatchPointDefinition definition)
    {
        this.definition = definition;
    }

    public CustomMatchPointDefinition getDefinition()
    {
        return definition;
    }

    public boolean isSecondary()
    {
        return secondary;
    }

    public void setSecondary(boolean secondary)
    {
        this.secondary = secondary;
    }

    public boolean isAgentDefined()
    {
        return agentDefined;
    }

    public void setAgentDefined(boolean agentDefined)
    {
        this.agentDefined = agentDefined;
    }
}
