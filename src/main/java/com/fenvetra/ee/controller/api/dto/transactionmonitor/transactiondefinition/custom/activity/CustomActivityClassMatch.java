/*
 * Pairs a class name with a POJOMatchType. Both are read-only and null on a new instance.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class CustomActivityClassMatch {
    private POJOMatchType matchType;
    private String className;

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

}
