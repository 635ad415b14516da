/*
 * Session whose addPojoRule adds a POJO match rule as a pending binding; the rule reaches the
 * engine only when the group is committed, replacing the group's earlier bindings.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A group of bindings that replaces its previous bindings in the engine when applied.
 */
public class InstrumentationRuleGroup extends InstrumentationSession {

    public InstrumentationRuleGroup(Logger logger, InstrumentationContext context) {
        super(logger, context);
    }

    public void addPojoRule(PojoMatchRule rule) {
        addBinding(rule);
    }
}
