/*
 * Wraps a single InstrumentationRuleGroup that is built from the given logger and context.
 * instrument is the only way to act on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationRuleGroup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The servlet monitor's group of rules for the Jolt client calls; applying it puts the group's current rules in
 * place of those it applied before.
 */
public class JoltMonitor {

    /**
     * Created once per monitor, so repeated instrument calls apply the same group again.
     */
    private final InstrumentationRuleGroup rules;

    public JoltMonitor(Logger logger, InstrumentationContext context) {
        this.rules = new InstrumentationRuleGroup(logger, context);
    }

    public void instrument() {
        rules.apply();
    }
}
