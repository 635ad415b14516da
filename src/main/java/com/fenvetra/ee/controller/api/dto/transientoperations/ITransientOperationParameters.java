/*
 * Marker type for the parameters of a transient operation; it declares no methods.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public interface ITransientOperationParameters {
}
