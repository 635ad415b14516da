/*
 * Each selector builds one Hierarchy at construction and returns that same repository on every
 * call, so every logger drawn through it shares one tree.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.spi.RepositorySelector;

import org.apache.log4j.Level;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RootLogger;

/**
 * Gives log4j the agent's own logger repository, so the agent's logging configuration stays apart from
 * the default one; the root logger starts at DEBUG until a configuration is read.
 */
public class LogRepositorySelector implements RepositorySelector {

    private final LoggerRepository repository = new Hierarchy(new RootLogger(Level.DEBUG));

    public LoggerRepository getLoggerRepository() {
        return repository;
    }
}
