/*
 * Holds two stall settings, an absolute time in seconds and a business-transaction SLA violation
 * multiplier. Both default to 0, and only the multiplier has a setter.
 */
package com.fenvetra.ee.controller.api.dto;

public class StallConfiguration {
    private int absoluteTimeInSecs;
    private int btSLAViolationMultiplier;

    public int getAbsoluteTimeInSecs() {
        return absoluteTimeInSecs;
    }

    public int getBtSLAViolationMultiplier() {
        return btSLAViolationMultiplier;
    }

    public void setBtSLAViolationMultiplier(int btSLAViolationMultiplier) {
        this.btSLAViolationMultiplier = btSLAViolationMultiplier;
    }

}
