/*
 * Empty interface with no methods for implementers to provide.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface GathererFactory {
}
