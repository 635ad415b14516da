package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.controller.request.RestRequest;

/**
 * A listener for the configuration data of a service; the configuration channel keeps it by property name.
 */
public interface ConfigListener extends ConfigDataChangeListener {

    /** Applies the data of a configuration request. */
    default void handleConfigRequest(RestRequest request) {
        dispatchAll(request);
    }

    /** Hands a configuration request to every handler the listener keeps. */
    default void dispatchAll(RestRequest request) {
    }

    /** Hands a configuration request to the first handler it applies to. */
    default void dispatchFirstMatch(RestRequest request) {
    }

    /** Before the data of a configuration request is applied. */
    default void onRestRequest(RestRequest request) {
    }

    /** After the data of a configuration request has been applied. */
    default void onRestRequestEnd(RestRequest request) {
    }

    /** Before a changed configuration is applied. */
    default void onConfigChange(RestRequest request) {
    }

    /** After a changed configuration has been applied. */
    default void onConfigChanged(RestRequest request) {
    }
}
