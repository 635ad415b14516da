/*
 * Declares execute, the single call through which a generator does its work.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * A command-line tool that writes a JMX configuration file for the agent.
 */
public interface ConfigGenerator {

    void execute();
}
