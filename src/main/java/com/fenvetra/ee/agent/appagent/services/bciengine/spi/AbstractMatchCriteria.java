/*
 * Base for criteria deciding whether a match context qualifies.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Criteria an event is matched against.
 */
public abstract class AbstractMatchCriteria {

    public abstract boolean matches(MatchContext context);
}
