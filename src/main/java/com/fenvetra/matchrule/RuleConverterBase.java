/*
 * Subclasses supply a type name and a parser for one rule element. createRule forwards to that
 * parser, and the element name follows the type name unless a subclass overrides
 * getRuleElementName.
 */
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

    /**
     * The state every rule shares: a rule element the configuration holds is a rule in force, enabled and included
     * (the attributes that could say otherwise are named by constants the first commit does not carry).
     */
    protected void parseCommonAttributes(Element parent, IMatchPointRule rule) {
        // Set regardless of the element's content, so any rule a subclass passes here ends up
        // enabled and not excluded.
        rule.setEnabled(true);
        rule.setExcluded(false);
    }
}
