package com.fenvetra.ee.agent.appagent.kernel;

/**
 * A listener the configuration channel keeps by property name; the channel casts what it is given to this type.
 */
public interface ConfigListener {
}
