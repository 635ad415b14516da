/*
 * Holds call graph settings, of which only raw SQL capture is shown, with a factory for the Java
 * agent's starting value.
 */
package com.fenvetra.ee.controller.api.dto;

public class CallGraphConfiguration {
    private boolean rawSQL;

    /** The configuration a Java agent starts with until the controller sends its own. */
    public static CallGraphConfiguration getJavaAgentDefaultValue() {
        // Returns a new instance on every call, so a caller may change it freely; rawSQL starts
        // false.
        return new CallGraphConfiguration();
    }

    public boolean isRawSQL() {
        return rawSQL;
    }

    public void setRawSQL(boolean rawSQL) {
        this.rawSQL = rawSQL;
    }

}
