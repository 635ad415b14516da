/*
 * Matches a cookie by a ParameterMatchType plus StringMatch conditions on its name and value. All
 * three are read-only and null on a new instance.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class CookieMatchData {
    private ParameterMatchType matchType;
    private StringMatch name;
    private StringMatch value;

    public ParameterMatchType getMatchType() {
        return matchType;
    }

    public StringMatch getName() {
        return name;
    }

    public StringMatch getValue() {
        return value;
    }

}
