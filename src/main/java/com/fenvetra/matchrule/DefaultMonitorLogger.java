/*
 * Base rule factory whose subclasses inherit a constant element name and a createRule that always
 * throws.
 */
package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Rule factory of an entry point whose rule format has no parser in the agent: the element name and the
 * layout of these rules are not known, so the name stays blank and a rule element is refused.
 */
public class DefaultMonitorLogger implements MonitorLogger
{
	public String getRuleElementName()
	{
		return "";
	}

	public IMatchPointRule createRule(Element ruleElement)
	{
		// getClass gives the runtime subclass, so the message names the subclass in use.
		throw new IllegalArgumentException("no parser for the rule element of " + getClass().getSimpleName());
	}
}
