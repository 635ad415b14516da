/*
 * Binds a StringMatch on class names to a method selector through the className helper of
 * ClassMatcher2.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Methods of the classes whose Java name the string match accepts.
 */
public class MatchCriteriaFilter extends ClassMatcher2 {

    public MatchCriteriaFilter(StringMatch className, MethodSelector methods) {
        super(className(className), methods);
    }
}
