/*
 * Empty class with no fields or methods of its own.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

public class ServiceEndpointDefinitionsWrapper {
}
