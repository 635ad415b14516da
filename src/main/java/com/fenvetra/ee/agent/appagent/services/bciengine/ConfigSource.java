/*
 * Supplies the DOM element from which configuration is read.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.w3c.dom.Element;

public interface ConfigSource {

    /** The XML element the configuration is read from. */
    Element getElement();
}
