package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** Base of the rule converters that read a rule element: the element is named by the rule's type name. */
public abstract class RuleConverterBase {
    public abstract String getTypeName();

    public abstract IMatchPointRule parseRule(Element parent);

    public String getRuleElementName() {
        return getTypeName();
    }

    public IMatchPointRule createRule(Element ruleElement) {
        return parseRule(ruleElement);
    }

    // IMatchPointRule holds no attribute common to all rules, so there is nothing to copy
    protected void parseCommonAttributes(Element parent, IMatchPointRule rule) {
    }
}
