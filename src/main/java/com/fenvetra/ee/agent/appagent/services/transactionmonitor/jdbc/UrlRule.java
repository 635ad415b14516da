package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * A configured rule that gives the connections to a URL the rule's name as their backend.
 */
public class UrlRule
{
    private final String ruleName;

    public UrlRule(String ruleName)
    {
        this.ruleName = ruleName;
    }

    public String getRuleName()
    {
        return ruleName;
    }
}
