/*
 * A class selector that accepts an instrumentation event unless its modifiers include abstract.
 * Interfaces carry the abstract flag too, so they are rejected as well.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;

import java.lang.reflect.Modifier;

/** Lets through the concrete classes: the objects a driver hands out are instances of them. */
class ClassFilterHandler implements ClassSelector {

    public boolean matches(ClassInstrumentationEvent event) {
        return !Modifier.isAbstract(event.getModifiers());
    }
}
