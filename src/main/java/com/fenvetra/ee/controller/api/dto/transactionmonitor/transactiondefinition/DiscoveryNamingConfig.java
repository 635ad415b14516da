/*
 * Holds a naming-scheme type string and an array of name/value properties. It can be built empty
 * and filled through setters, or built with both values in one constructor call.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class DiscoveryNamingConfig {
    private String namingSchemeType;
    private NameValuePair[] properties;

    public DiscoveryNamingConfig() {
    }

    /**
     * Stores the caller's array reference as is, so later edits to that array show through
     * getProperties.
     */
    public DiscoveryNamingConfig(String namingSchemeType, NameValuePair[] properties) {
        this.namingSchemeType = namingSchemeType;
        this.properties = properties;
    }

    public String getNamingSchemeType() {
        return namingSchemeType;
    }

    public void setNamingSchemeType(String namingSchemeType) {
        this.namingSchemeType = namingSchemeType;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

}
