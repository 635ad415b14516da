/*
 * A holder that cannot be instantiated, with two statics: a volatile service instance read through
 * getInstance and a log4j logger shared by the package's helpers.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Holds the service that look-ups through {@link ServiceProvider} answer with, and the logger of this package's
 * helpers.
 */
final class ServiceFactory {
    private static final Logger logger = Logger.getLogger(ServiceFactory.class);
    private static volatile AbstractService instance;

    private ServiceFactory() {
    }

    static AbstractService getInstance() {
        return instance;
    }

    static Logger getLogger() {
        return logger;
    }
}
