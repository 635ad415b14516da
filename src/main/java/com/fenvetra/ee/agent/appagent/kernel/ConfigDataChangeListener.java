/*
 * Defines the two callbacks a configuration listener receives and splits each into a fixed series
 * of empty hook methods. beforeRequest runs nine hooks on the outgoing request, and onAnswer runs
 * ten on the controller's answer. The order is always the one written, so an implementation
 * overrides only the hooks it needs. Overriding beforeRequest or onAnswer itself skips all of its
 * hooks.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.rest.controller.request.RestRequest;

/**
 * A listener a monitor service registers, under a service name, for the configuration data the controller sends.
 * The configuration channel hands it each configuration request before sending it ({@link #beforeRequest}), for the
 * timestamps of what the listener already has, and then the controller's answer ({@link #onAnswer}). Each listener
 * takes them through the methods it declares; the others stay empty.
 */
public interface ConfigDataChangeListener extends ConfigDataListener {

    /** Before a configuration request is sent. */
    default void beforeRequest(RestRequest request) {
        // Every hook gets the same request object, so a later hook sees whatever an earlier one
        // set on it.
        onRestRequest(request);
        dispatchAll(request);
        onConfigChange(request);
        onConfigChanged(request);
        applyLastModified(request);
        applyTimestamps(request);
        populate(request);
        sendProperties(request);
        onRequest(request);
    }

    /** With the controller's answer to a configuration request. */
    default void onAnswer(RestRequest answer) {
        // Every hook is called even after an earlier one has acted, since none returns a result
        // that could stop the series.
        dispatchFirstMatch(answer);
        handleConfigRequest(answer);
        updateFromRequest(answer);
        configure(answer);
        onConfigurationReceived(answer);
        applyFromRequest(answer);
        onConfigUpdate(answer);
        applyConfiguration(answer);
        onConfigRequestComplete(answer);
        onRestRequestEnd(answer);
    }

    /**
     * All hooks default to doing nothing, so the series is harmless for listeners that override
     * none of them.
     */
    default void onRestRequest(RestRequest request) {
    }

    default void dispatchAll(RestRequest request) {
    }

    default void onConfigChange(RestRequest request) {
    }

    default void onConfigChanged(RestRequest request) {
    }

    default void applyLastModified(RestRequest request) {
    }

    default void applyTimestamps(RestRequest request) {
    }

    default void populate(RestRequest request) {
    }

    default void sendProperties(RestRequest request) {
    }

    default void onRequest(RestRequest request) {
    }

    default void dispatchFirstMatch(RestRequest answer) {
    }

    default void handleConfigRequest(RestRequest answer) {
    }

    default void updateFromRequest(RestRequest answer) {
    }

    default void configure(RestRequest answer) {
    }

    default void onConfigurationReceived(RestRequest answer) {
    }

    default void applyFromRequest(RestRequest answer) {
    }

    default void onConfigUpdate(RestRequest answer) {
    }

    default void applyConfiguration(RestRequest answer) {
    }

    default void onConfigRequestComplete(RestRequest answer) {
    }

    default void onRestRequestEnd(RestRequest answer) {
    }
}
