/*
 * Gives a request's value text and its piggy-backed response object. SessionRequest extends it.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

public interface RequestInfo {

    String getValueString();

    ResponsePiggyBackObject getPiggyBackObject();
}
