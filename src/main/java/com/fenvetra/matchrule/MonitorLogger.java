/*
 * Contract of a rule factory: the name of the element it handles, and the rule built from such an
 * element.
 */
package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** Turns the rule element of a match point's configuration into the agent's rule. */
public interface MonitorLogger
{
	String getRuleElementName();

	IMatchPointRule createRule(Element ruleElement);
}
