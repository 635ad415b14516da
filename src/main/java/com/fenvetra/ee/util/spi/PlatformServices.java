package com.fenvetra.ee.util.spi;

/** The agent's process-wide scheduler, as the parts that take it as their platform see it. */
public interface PlatformServices extends EventBus {
}
