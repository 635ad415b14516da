/*
 * Carries one account flag, whether information points are enabled; it has no setter, so a new
 * instance reads false.
 */
package com.fenvetra.ee.controller.api.dto;

public class AccountProfile {
    private boolean informationPointsEnabled;

    public boolean isInformationPointsEnabled() {
        return informationPointsEnabled;
    }

}
