/*
 * Marker interface with no members; implementing it only tags a request type.
 */
package com.fenvetra.ee.rest.controller.request;

public interface EchoRequest {
}
