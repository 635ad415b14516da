/*
 * Shares one ClassSelector, created once at class initialization, for servlet rules to filter
 * classes by; the private constructor prevents instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;

/**
 * Settings shared by the rules that instrument servlets.
 */
public final class ServletConstants {

    /** Keeps interfaces, which have no method bodies to instrument, out of a servlet rule. */
    public static final ClassSelector MATCH_OPTIONS = new ClassSelector() {
        // Decides from the event alone. Abstract classes still pass, since only isInterface is
        // checked.
        public boolean matches(ClassInstrumentationEvent event) {
            return !event.isInterface();
        }
    };

    private ServletConstants() {
    }
}
