/*
 * A MatchCondition that tests the loading class's name against a StringMatch.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Classes whose Java name the string match accepts.
 */
public class StringMatchCondition extends MatchCondition {

    private final StringMatch match;

    public StringMatchCondition(StringMatch match) {
        this.match = match;
    }

    public boolean matches(ClassLoadContext context) {
        // A slashed name such as java/util/List is tested as java.util.List.
        return match.matchString(context.getClassName().replace('/', '.'));
    }
}
