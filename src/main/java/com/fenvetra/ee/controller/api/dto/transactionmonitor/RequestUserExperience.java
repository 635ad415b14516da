/*
 * Five verdicts for a request; RequestSegmentData converts text to these by exact, case-sensitive
 * constant name.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum RequestUserExperience {
    NORMAL, STALL, VERY_SLOW, SLOW, ERROR;
}
