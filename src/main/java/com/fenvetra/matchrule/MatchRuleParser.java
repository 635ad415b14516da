/*
 * Names the element it reads and turns such an element into a match point rule.
 */
package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

public interface MatchRuleParser
{
	String getElementName();

	IMatchPointRule parseRule(Element element);
}
