/*
 * Selects methods by name through NameMatcher and adds nothing of its own beyond its type.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Methods whose name the string match accepts.
 */
public class InListMatcher extends NameMatcher {

    public InListMatcher(StringMatch match) {
        super(match);
    }
}
