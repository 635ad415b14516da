/*
 * Abstract base that holds the logger a subclass passes in and requires a bean type name.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the services' management beans: each names its bean type and logs through the logger it is given.
 */
public abstract class AbstractMBeanProvider {

    /**
     * Set once in the constructor; subclasses log through this logger rather than one of their
     * own.
     */
    protected final Logger logger;

    protected AbstractMBeanProvider(Logger logger) {
        this.logger = logger;
    }

    protected abstract String getMBeanTypeName();
}
