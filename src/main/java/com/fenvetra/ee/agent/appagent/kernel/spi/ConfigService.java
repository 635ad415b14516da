package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The kernel's configuration side as handed to the services.
 */
public interface ConfigService {
}
