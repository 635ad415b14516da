/*
 * Adapts the parser contract to the rule-factory contract: the factory's element name and rule
 * creation forward to the subclass's getElementName and parseRule. A subclass therefore implements
 * only the parser pair and serves as both.
 */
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

	/**
	 * A rule element the configuration holds is an included rule in force (the segments that could exclude it are
	 * named by constants the first commit does not carry).
	 */
	protected void parseIncludeExludeSegmentsInRule(Element element, IMatchPointRule rule)
	{
		// The element is not read; every rule passed here ends up enabled and not excluded.
		rule.setEnabled(true);
		rule.setExcluded(false);
	}
}
