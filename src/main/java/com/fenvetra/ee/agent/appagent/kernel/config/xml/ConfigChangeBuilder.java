/*
 * Wraps a DOM element as an XML-typed configuration change whose element is set after construction
 * through parse.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;

import org.w3c.dom.Element;

/**
 * The XML part of a service's entry in the configuration file, read at start.
 */
public class ConfigChangeBuilder extends ConfigChange {

    private Element element;

    /**
     * Keeps the element as given without reading it; getData returns null until this runs, and a
     * later call replaces the earlier element.
     */
    public void parse(Element element) {
        this.element = element;
    }

    public ServiceConfigDataTypes getType() {
        return ServiceConfigDataTypes.XML;
    }

    public Object getData() {
        return element;
    }
}
