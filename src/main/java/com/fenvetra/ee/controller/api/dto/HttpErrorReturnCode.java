/*
 * Describes an HTTP status code range counted as an error, with a name and a disable flag; both
 * bounds read 0 when unset.
 */
package com.fenvetra.ee.controller.api.dto;

public class HttpErrorReturnCode {
    private boolean disable;
    private int lowerBound;
    private int upperBound;
    private String name;

    public boolean isDisable() {
        return disable;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public String getName() {
        return name;
    }

}
