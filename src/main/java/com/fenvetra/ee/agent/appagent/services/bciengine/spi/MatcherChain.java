/*
 * Binds a StringMatch on class names to a method selector, built the same way as
 * MatchCriteriaFilter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Methods of the classes whose Java name the string match accepts.
 */
public class MatcherChain extends ClassMatcher2 {

    public MatcherChain(StringMatch className, MethodSelector methods) {
        super(className(className), methods);
    }
}
