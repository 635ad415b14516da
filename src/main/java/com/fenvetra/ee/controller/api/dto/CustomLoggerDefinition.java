/*
 * Pairs a logging method definition with the index of the parameter that carries the exception.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomLoggerDefinition {
    private POJOMethodDefinition definition;
    /**
     * A plain int that reads 0 when unset, the same value as a real first index, so an unset field
     * cannot be told apart.
     */
    private int methodParamExceptionIndex;

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public int getMethodParamExceptionIndex() {
        return methodParamExceptionIndex;
    }

}
