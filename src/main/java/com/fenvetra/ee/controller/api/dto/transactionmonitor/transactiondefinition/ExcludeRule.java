/*
 * Pairs a name with a match-point rule. The only constructor takes the name first and then the
 * rule, and no setter changes either value afterwards.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ExcludeRule {
    private IMatchPointRule matchPointRule;
    private String name;

    public ExcludeRule(String name, IMatchPointRule matchPointRule) {
        this.name = name;
        this.matchPointRule = matchPointRule;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public String getName() {
        return name;
    }

}
