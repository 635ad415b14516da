/*
 * Describes one injection rule: whether it is on, whether it runs at method begin, whether it
 * injects a header, and which method it instruments. All fields are read-only and read false or
 * null on a new instance.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class EUMInjectionRule {
    private boolean enabled;
    private boolean executeOnMethodBegin;
    private boolean injectHeader;
    private POJOMethodDefinition instrumentationMethod;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExecuteOnMethodBegin() {
        return executeOnMethodBegin;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }

    public POJOMethodDefinition getInstrumentationMethod() {
        return instrumentationMethod;
    }

}
