/*
 * Wraps a DOM element as an entry point configuration, so a handler can check the XML type and
 * then read the element.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;

/** An entry point configuration given as an XML element. */
public class ConfigElementWrapper implements EntryPointConfig {
    private final Element element;

    public ConfigElementWrapper(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Always XML, the only constant the enum declares.
     */
    public EntryPointConfigurationType getConfigurationType() {
        return EntryPointConfigurationType.XML;
    }
}
