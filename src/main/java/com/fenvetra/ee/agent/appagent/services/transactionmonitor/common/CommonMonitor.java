/*
 * Wraps one instrumentation rule group that logs under this class's name, and applies that group
 * again on each instrument call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationRuleGroup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The servlet monitor's group of rules for the interceptors it shares with the other monitors; applying it puts the
 * group's current rules in place of those it applied before.
 */
public class CommonMonitor {

    private static final Logger logger = Logger.getLogger(CommonMonitor.class.getName());

    private final InstrumentationRuleGroup rules;

    public CommonMonitor(InstrumentationContext context) {
        // The group is built once per monitor, so every instrument call applies the same group
        // against the context given here.
        this.rules = new InstrumentationRuleGroup(logger, context);
    }

    public void instrument() {
        rules.apply();
    }
}
