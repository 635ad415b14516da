/*
 * A factory for an enabled POJO match rule of this type; nothing else is set on the rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

/**
 * The POJO match rule of the Java controllers of the Play framework, whose calls the Play POJO interceptor starts
 * transactions on; it carries the split configuration the registrar gives it. No class or method name of the
 * rule stands in the tree, so its class and method matches stay unset.
 */
@Deprecated
public class PlayFrameworkMatchRule extends POJOMatchRule
{
    public static PlayFrameworkMatchRule getJavaPlayMatchRule()
    {
        // Every call returns a new rule, so changes to one do not reach another.
        PlayFrameworkMatchRule rule = new PlayFrameworkMatchRule();
        rule.setEnabled(true);
        return rule;
    }
}
