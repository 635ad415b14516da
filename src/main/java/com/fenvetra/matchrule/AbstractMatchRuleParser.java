package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** Base of the rule parsers: as a rule factory it reads the element it names with its own parseRule. */
public abstract class AbstractMatchRuleParser implements MatchRuleParser, MonitorLogger
{
	public String getRuleElementName()
	{
		return getElementName();
	}

	public IMatchPointRule createRule(Element ruleElement)
	{
		return parseRule(ruleElement);
	}

	// the rules this package parses carry no include or exclude segments of their own
	protected void parseIncludeExludeSegmentsInRule(Element element, IMatchPointRule rule)
	{
	}
}
