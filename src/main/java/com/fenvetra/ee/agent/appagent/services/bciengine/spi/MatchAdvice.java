package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Class filter that an interceptor rule is given.
 */
public interface MatchAdvice extends ClassSelector {
}
