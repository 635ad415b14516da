/*
 * Describes a parser rule by its method definition, a header prefix, the class and method to
 * invoke, a parameter index value, and the write method's name and parameters. Every field is
 * read-only here; on a new instance the strings are null and paramIndexes reads 0.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class EUMParserRule {
    private POJOMethodDefinition methodDefinition;
    private String headerPrefix;
    private String invokeClassName;
    private String invokeMethodName;
    /**
     * One int even though the name is plural, so it holds a single value; 0 when unset.
     */
    private int paramIndexes;
    private String writeMethodName;
    /**
     * A single String, not an array, so any list of parameters it carries stays in one text.
     */
    private String writeMethodParams;

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public String getHeaderPrefix() {
        return headerPrefix;
    }

    public String getInvokeClassName() {
        return invokeClassName;
    }

    public String getInvokeMethodName() {
        return invokeMethodName;
    }

    public int getParamIndexes() {
        return paramIndexes;
    }

    public String getWriteMethodName() {
        return writeMethodName;
    }

    public String getWriteMethodParams() {
        return writeMethodParams;
    }

}
