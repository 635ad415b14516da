/*
 * Holds settings for a method-based transaction split: method and class names, a return-type flag,
 * an argument index and length, and a chain of getter names. Only getters exist, so an instance
 * made with the implicit constructor reports null, false and 0.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MethodTransactionSplitConfig {
    private String methodName;
    private String className;
    private boolean returnType;
    private int argumentIndex;
    private int argumentLength;
    private String[] recursiveGetter;

    public String getMethodName() {
        return methodName;
    }

    public String getClassName() {
        return className;
    }

    public boolean isReturnType() {
        return returnType;
    }

    public int getArgumentIndex() {
        return argumentIndex;
    }

    public int getArgumentLength() {
        return argumentLength;
    }

    public String[] getRecursiveGetter() {
        return recursiveGetter;
    }

}
