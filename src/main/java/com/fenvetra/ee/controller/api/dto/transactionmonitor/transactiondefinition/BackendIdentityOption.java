/*
 * One naming option for a backend, with its naming actions and naming options held as name-value
 * pairs and an enabled flag.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class BackendIdentityOption {
    private String name;
    /**
     * Both arrays start empty rather than null, so callers can loop over them without a null
     * check; the getters hand out these same arrays.
     */
    private NameValuePair[] namingActions = new NameValuePair[0];
    private NameValuePair[] namingOptions = new NameValuePair[0];
    private boolean enabled;

    public BackendIdentityOption() {
    }

    /**
     * A named option starts enabled, while the no-argument constructor leaves the name null and
     * enabled false.
     */
    public BackendIdentityOption(String name) {
        this.name = name;
        this.enabled = true;
    }

    public String getName() {
        return name;
    }

    public NameValuePair[] getNamingActions() {
        return namingActions;
    }

    public NameValuePair[] getNamingOptions() {
        return namingOptions;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
