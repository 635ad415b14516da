/*
 * Converts one timestamp at a time and exposes the measured skew as ClockSkewInfo.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * Turns this host's times into the controller's times.
 */
public interface SkewHandler {

    long toServerTime(long localTime);

    ClockSkewInfo getSkewInfo();
}
