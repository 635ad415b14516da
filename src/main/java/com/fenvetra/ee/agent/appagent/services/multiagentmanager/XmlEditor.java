/*
 * Called once per line; the returned string is written in the line's place.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Rewrites the agent configuration XML file line by line as it is copied for the clones.
 */
public interface XmlEditor {

    String edit(String line);
}
