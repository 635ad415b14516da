/*
 * Describes one error redirect page: a disable flag, a name and the string match that picks out
 * the page.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ErrorRedirectPage {
    private boolean disable;
    private String name;
    private StringMatch match;

    public boolean isDisable() {
        return disable;
    }

    public String getName() {
        return name;
    }

    public StringMatch getMatch() {
        return match;
    }

}
