/*
 * Wraps a service endpoint definition as a custom match point definition by copying its match
 * point rule and entry point type into the inherited fields. Code that evaluates custom match
 * points can then use the endpoint's rule unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * A service endpoint definition seen as a custom match point, so the match point resolver can evaluate its rule.
 */
public class ServiceEndpointDefinitionAdapter extends CustomMatchPointDefinition
{
    public ServiceEndpointDefinitionAdapter(ServiceEndpointDefinition definition)
    {
        // The rule is cast to IMatchPointRule, so a rule of any other type fails here with
        // ClassCastException.
        setMatchPointRule((IMatchPointRule) definition.getMatchPointRule());
        setEntryPointType(definition.getEntryPointType());
    }
}
