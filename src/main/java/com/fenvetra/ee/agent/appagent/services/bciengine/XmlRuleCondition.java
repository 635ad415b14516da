/*
 * A RuleCondition that only carries the configuration element it was made from; the element is
 * stored as given and returned unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleCondition;
import org.w3c.dom.Element;

/** A rule condition given by an element of the XML configuration. */
public class XmlRuleCondition extends RuleCondition {

    private final Element element;

    public XmlRuleCondition(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
