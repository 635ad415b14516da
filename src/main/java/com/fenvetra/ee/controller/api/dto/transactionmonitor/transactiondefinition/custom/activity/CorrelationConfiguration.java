/*
 * Groups correlation settings: a payload pointer gatherer, an access type and method, a field
 * name, parameter classes and a header key. It also holds a POJO method to instrument, a validator
 * gatherer and a crcAutoPurgeTimeout. The correlation point validator is typed as ActivityScope,
 * so it is itself a pair of primary and secondary Activity arrays.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CorrelationConfiguration {
    private MethodInvocationDataGathererConfig payloadPointerConfig;
    private String accessType;
    private ActivityScope correlationPointValidatorConfig;
    private String fieldName;
    /**
     * Holds Class objects rather than type names. POJOMethodDefinition, by contrast, lists
     * parameter types as strings.
     */
    private Class[] paramClasses;
    private String accessMethod;
    private String headerKey;
    private POJOMethodDefinition instrumentationConfig;
    private MethodInvocationDataGathererConfig instrumentationPointValidatorConfig;
    /**
     * Holds 0 on a new instance, since nothing here assigns it.
     */
    private long crcAutoPurgeTimeout;

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return payloadPointerConfig;
    }

    public String getAccessType() {
        return accessType;
    }

    public ActivityScope getCorrelationPointValidatorConfig() {
        return correlationPointValidatorConfig;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Class[] getParamClasses() {
        return paramClasses;
    }

    public String getAccessMethod() {
        return accessMethod;
    }

    public String getHeaderKey() {
        return headerKey;
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return instrumentationConfig;
    }

    public MethodInvocationDataGathererConfig getInstrumentationPointValidatorConfig() {
        return instrumentationPointValidatorConfig;
    }

    public long getCrcAutoPurgeTimeout() {
        return crcAutoPurgeTimeout;
    }

}
