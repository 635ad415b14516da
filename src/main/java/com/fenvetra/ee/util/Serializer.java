/*
 * A single-method strategy, so callers can swap how throwables are rendered.
 */
package com.fenvetra.ee.util;

/** Turns an error into the text the controller stores with it. */
public interface Serializer {

    String serialize(Throwable t);
}
