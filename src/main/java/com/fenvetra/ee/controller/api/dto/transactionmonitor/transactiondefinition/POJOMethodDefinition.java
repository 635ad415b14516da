/*
 * Identifies a Java method by class name, method name and parameter types. It also holds a
 * POJOMatchType, an array of conditions on invocation data, a no-arguments-only flag and gatherer
 * configurations. Setters exist only for parameter types, class name, match conditions and
 * gatherer configurations. Method name, match type and the no-args flag have getters alone.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class POJOMethodDefinition {
    private String[] methodParameterTypes;
    private String methodName;
    private String className;
    private POJOMatchType matchType;
    private MethodInvocationDataMatchCondition[] matchConditions;
    private boolean matchNoArgsOnly;
    private MethodInvocationDataGathererConfig[] dataGathererConfigurations;

    public String[] getMethodParameterTypes() {
        return methodParameterTypes;
    }

    /**
     * Keeps the caller's array reference, so later edits to that array also change this
     * definition.
     */
    public void setMethodParameterTypes(String[] methodParameterTypes) {
        this.methodParameterTypes = methodParameterTypes;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public MethodInvocationDataMatchCondition[] getMatchConditions() {
        return matchConditions;
    }

    public void setMatchConditions(MethodInvocationDataMatchCondition[] matchConditions) {
        this.matchConditions = matchConditions;
    }

    public boolean isMatchNoArgsOnly() {
        return matchNoArgsOnly;
    }

    public void setDataGathererConfigurations(MethodInvocationDataGathererConfig[] dataGathererConfigurations) {
        this.dataGathererConfigurations = dataGathererConfigurations;
    }

}
