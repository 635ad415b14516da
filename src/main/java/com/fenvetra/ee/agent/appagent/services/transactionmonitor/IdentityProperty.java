/*
 * Pairs a type and a name with a resolve function from a raw value to the identity value, plus its
 * naming actions, options and on/off state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/** A property of a backend's identity, read from a value by the naming actions of its option. */
public interface IdentityProperty {

    String getType();

    String getName();

    String resolve(String value);

    NameValuePair[] getNamingActions();

    NameValuePair[] getNamingOptions();

    boolean isEnabled();
}
