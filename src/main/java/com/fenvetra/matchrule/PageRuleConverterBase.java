/*
 * Base of converters, each identified by a type name, that write a rule as a new element under a
 * parent through an ElementUtil helper.
 */
package com.fenvetra.matchrule;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** Base of the converters that write a page rule as a child of a rule element. */
public abstract class PageRuleConverterBase {
    public abstract String getTypeName();

    /**
     * ParserConfigurationException is the JAXP error for a document builder that cannot be
     * configured; it passes straight to the caller.
     */
    public abstract Element writeRule(ElementUtil eu, Element parent, IMatchPointRule rule) throws ParserConfigurationException;
}
