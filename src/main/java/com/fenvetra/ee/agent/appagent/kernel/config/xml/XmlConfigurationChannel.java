/*
 * Single-method contract for channels that accept the controller's extra configuration as an
 * untyped payload.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * A configuration channel that takes the extra configuration the controller sends with the application's settings.
 */
public interface XmlConfigurationChannel {

    void applyConfigPayload(Object payload);
}
