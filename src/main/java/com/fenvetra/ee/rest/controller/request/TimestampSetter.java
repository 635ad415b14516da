/*
 * Declares one method, which takes a timestamp as a String rather than a number.
 */
package com.fenvetra.ee.rest.controller.request;

public interface TimestampSetter {

    void setTimestamp(String timestamp);
}
