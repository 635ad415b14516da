/*
 * Holds a named rule made of four string match conditions and tests an exit call's four values
 * against them. Every condition starts as StringMatch.ALWAYS_MATCH, so a rule whose match setters
 * are never called matches any call. The enabled flag is only stored and reported here; matches
 * does not read it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A named HTTP exit call rule: matches a call when each of its four values matches its match condition. */
public class HttpRule {
    private final String name;
    /**
     * Starts false, so a new rule stays disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    private StringMatch firstMatch = StringMatch.ALWAYS_MATCH;
    private StringMatch secondMatch = StringMatch.ALWAYS_MATCH;
    private StringMatch thirdMatch = StringMatch.ALWAYS_MATCH;
    private StringMatch fourthMatch = StringMatch.ALWAYS_MATCH;

    public HttpRule(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFirstMatch(StringMatch match) {
        this.firstMatch = match;
    }

    public void setSecondMatch(StringMatch match) {
        this.secondMatch = match;
    }

    public void setThirdMatch(StringMatch match) {
        this.thirdMatch = match;
    }

    public void setFourthMatch(StringMatch match) {
        this.fourthMatch = match;
    }

    /**
     * The conditions are checked in order, first to fourth, and && stops at the first one that
     * fails; the later values are then never read from callInfo.
     */
    public boolean matches(ExitCallInfo2 callInfo) {
        return matches(firstMatch, callInfo.getFirstValue()) && matches(secondMatch, callInfo.getSecondValue())
                && matches(thirdMatch, callInfo.getThirdValue()) && matches(fourthMatch, callInfo.getFourthValue());
    }

    // a part the rule does not name matches any value; a part the call lacks is matched as empty
    private static boolean matches(StringMatch match, String value) {
        return match == null || match.matchString(value == null ? "" : value);
    }

    @Override
    public String toString() {
        return name;
    }
}
