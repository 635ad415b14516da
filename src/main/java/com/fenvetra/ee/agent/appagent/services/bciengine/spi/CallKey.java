package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Identifies a call the engine tracks.
 */
public interface CallKey {
}
