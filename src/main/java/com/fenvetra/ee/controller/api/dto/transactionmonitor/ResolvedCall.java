/*
 * Pairs a call's name with its CallType; both are fixed by the constructor and only read
 * afterwards, since there are no setters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

public class ResolvedCall {
    private CallType callType;
    private String name;

    /**
     * Takes the name first and the type second; neither argument is checked, so either may be
     * null.
     */
    public ResolvedCall(String name, CallType callType) {
        this.name = name;
        this.callType = callType;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getName() {
        return name;
    }

}
