/*
 * Exposes only the local part of a qualified name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * A qualified XML name, as the agent reads it.
 */
public interface IQName {

    String getLocalPart();
}
