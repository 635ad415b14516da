/*
 * Wraps a StringMatch on method names in a NameMatcher and pairs it with a null class side in a
 * ClassMatcher.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Method criteria made from string matches.
 */
public class StringMatchFactory {

    /** Any class, the methods whose name the string match accepts. */
    public static ClassMatcher fromStringMatch(StringMatch methodName) {
        return new ClassMatcher(null, new NameMatcher(methodName));
    }
}
