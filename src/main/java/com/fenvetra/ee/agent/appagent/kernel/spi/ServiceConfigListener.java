package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A listener for a service's configuration and its properties.
 */
public interface ServiceConfigListener extends ServicePropertyListener {
}
