/*
 * Filters classes by testing each class's Java name against a StringMatch. Two instances are equal
 * when their match type and pattern text agree, which lets rules built from the same match be
 * treated as duplicates.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Classes whose Java name (a.b.C) the string match accepts.
 */
public class ClassMatcher3 implements ClassFilter {

    private final StringMatch match;

    public ClassMatcher3(StringMatch match) {
        this.match = match;
    }

    public boolean matches(ClassInstrumentationEvent event) {
        return match.matchString(event.getName());
    }

    public boolean equals(Object o) {
        // The exact runtime classes must be the same, so a ClassNameFilter and a ClassNamePattern
        // built from the same match are never equal. String.valueOf turns a null pattern into
        // text, so comparing it does not throw.
        return o != null && o.getClass() == getClass() && match.getMatchType() == ((ClassMatcher3) o).match.getMatchType()
                && String.valueOf(match.getMatchPattern()).equals(String.valueOf(((ClassMatcher3) o).match.getMatchPattern()));
    }

    public int hashCode() {
        // Only the pattern is hashed. This stays consistent with equals, because equal matchers
        // share their pattern text. Matchers that differ only in match type get the same hash but
        // are still unequal.
        return String.valueOf(match.getMatchPattern()).hashCode();
    }
}
