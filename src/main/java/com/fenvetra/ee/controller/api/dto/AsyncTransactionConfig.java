/*
 * Describes how an asynchronous transaction is configured for one application component: by config
 * type, a nullable id and, for the method demarcation kind, the method definition. Copies are made
 * with deepCopy, which copies each field into a new instance.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class AsyncTransactionConfig {
    /**
     * Read-only here; a new instance reads null.
     */
    private AsyncTransactionConfigType configType;
    private long applicationComponentId;
    /**
     * A boxed Long, so null can mean no id yet, unlike applicationComponentId, which reads 0 when
     * unset.
     */
    private Long id;
    private POJOMethodDefinition methodDefinition;

    public AsyncTransactionConfigType getConfigType() {
        return configType;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    /**
     * Builds a new instance field by field; the Long and the enum cannot change, but
     * methodDefinition is the same object in both, so a change made through one copy's definition
     * shows in the other.
     */
    public AsyncTransactionConfig deepCopy() {
        AsyncTransactionConfig copy = new AsyncTransactionConfig();
        copy.configType = configType;
        copy.applicationComponentId = applicationComponentId;
        copy.id = id;
        copy.methodDefinition = methodDefinition;
        return copy;
    }
}
