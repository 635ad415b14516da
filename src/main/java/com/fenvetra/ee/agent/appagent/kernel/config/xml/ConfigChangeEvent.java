/*
 * Carries one DOM element as an XML-typed configuration change, fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;

import org.w3c.dom.Element;

/**
 * A service's element of the configuration file, handed to the service when the file changes.
 */
public class ConfigChangeEvent extends ConfigChange {

    private final Element element;

    /**
     * The element cannot be replaced after this, unlike in ConfigChangeBuilder; a null element is
     * stored as is.
     */
    public ConfigChangeEvent(Element element) {
        this.element = element;
    }

    public ServiceConfigDataTypes getType() {
        return ServiceConfigDataTypes.XML;
    }

    /**
     * Returns the stored reference itself, so edits a listener makes to the element are seen by
     * any other holder of it.
     */
    public Object getData() {
        return element;
    }
}
