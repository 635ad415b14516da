/*
 * Holds an id and a name that have getters but no setter or constructor, so as far as this class
 * goes they stay 0 and null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ADataGathererConfig {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
