package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service property listener of the transaction monitors.
 */
public interface IConfigPropertyChangeListener extends ServicePropertyListener {
}
