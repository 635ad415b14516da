/*
 * Read-only holder for a binding class name and an array of getter names; the getter returns the
 * stored array itself, and nothing in this class sets either field.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

public class XmlJavaBindingConfig {
    private String bindingClassName;
    private String[] chainedGetter;

    public String getBindingClassName() {
        return bindingClassName;
    }

    public String[] getChainedGetter() {
        return chainedGetter;
    }
}
