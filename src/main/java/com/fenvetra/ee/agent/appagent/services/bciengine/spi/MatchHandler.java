/*
 * An interface declaring no methods, so any class may implement it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface MatchHandler {
}
