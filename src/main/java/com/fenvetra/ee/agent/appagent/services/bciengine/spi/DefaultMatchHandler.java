/*
 * An empty MatchHandler implementation that declares no members of its own.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class DefaultMatchHandler implements MatchHandler {
}
