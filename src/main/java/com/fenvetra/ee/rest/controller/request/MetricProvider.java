package com.fenvetra.ee.rest.controller.request;

/**
 * A controller request that carries metrics.
 */
public interface MetricProvider extends ControllerRequest {
}
