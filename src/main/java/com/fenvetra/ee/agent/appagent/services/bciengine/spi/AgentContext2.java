package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Class filter that a class instrumentation rule is given.
 */
public interface AgentContext2 extends ClassSelector {
}
