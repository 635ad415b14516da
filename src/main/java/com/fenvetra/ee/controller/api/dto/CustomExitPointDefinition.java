/*
 * Defines a custom exit point: an id, the type its calls are reported under, the instrumented
 * method, a name, and the data gatherers that identify the called backend. All fields are
 * read-only here, so a new instance holds null, 0 or false until filled from outside this class.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomExitPointDefinition {
    private long id;
    private String type;
    /**
     * The method whose calls this exit point instruments; null on a new instance.
     */
    private POJOMethodDefinition instrumentationPoint;
    private String name;
    private MethodInvocationDataGathererConfig[] exitPointIdentifiers;
    /**
     * Read-only flag that reads false unless filled from outside; it works alongside the
     * identifier gatherers, since the name may also serve to identify the backend.
     */
    private boolean useCustomExitNameAsIdentifier;

    public long getId() {
        return id;
    }

    /** The exit point type that the calls of this exit point are reported under. */
    public String getType() {
        return type;
    }

    public POJOMethodDefinition getInstrumentationPoint() {
        return instrumentationPoint;
    }

    public String getName() {
        return name;
    }

    /** The data gatherers whose values identify the backend of the exit call. */
    public MethodInvocationDataGathererConfig[] getExitPointIdentifiers() {
        return exitPointIdentifiers;
    }

    public boolean isUseCustomExitNameAsIdentifier() {
        return useCustomExitNameAsIdentifier;
    }

}
