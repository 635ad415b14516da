/*
 * Marker interface that only extends Serializable and adds no methods.
 */
package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

public interface SingularitySerializable extends Serializable {
}
