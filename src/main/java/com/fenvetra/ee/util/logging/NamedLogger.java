/*
 * Hands the log4j Logger of the given name to LoggerAdapter and keeps the name, so getName returns
 * exactly what was passed.
 */
package com.fenvetra.ee.util.logging;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

/** The {@link AgentLogger} of the agent's log4j logger of that name. */
public class NamedLogger extends LoggerAdapter {

    private final String name;

    public NamedLogger(String name) {
        super(Logger.getLogger(name));
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
