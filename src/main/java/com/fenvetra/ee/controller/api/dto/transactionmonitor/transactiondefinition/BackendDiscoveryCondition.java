/*
 * Pairs an identity name with a StringMatch; both fields are read-only and start null, with no
 * constructor or setter here to fill them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class BackendDiscoveryCondition {
    private String identityName;
    private StringMatch match;

    public String getIdentityName() {
        return identityName;
    }

    public StringMatch getMatch() {
        return match;
    }

}
