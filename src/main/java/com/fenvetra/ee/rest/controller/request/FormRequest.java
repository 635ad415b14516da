package com.fenvetra.ee.rest.controller.request;

/**
 * A request whose parameters are sent as a form or query string.
 */
public interface FormRequest {
}
