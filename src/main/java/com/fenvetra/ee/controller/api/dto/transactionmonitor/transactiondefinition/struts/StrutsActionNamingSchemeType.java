/*
 * The ways an action can be named, from its class, simple class, action name, and those joined
 * with a method name.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

public enum StrutsActionNamingSchemeType {
    ACTION_CLASS_NAME,
    ACTION_SIMPLE_CLASS_NAME,
    ACTION_SIMPLE_CLASS_AND_METHOD_NAME,
    ACTION_CLASS_NAME_AND_METHOD_NAME,
    ACTION_NAME,
    ACTION_NAME_AND_METHOD_NAME;

    /**
     * Scans values() ignoring case, so "action_name" gives ACTION_NAME; an unknown name, or null
     * (equalsIgnoreCase of null is false), gives null rather than throwing.
     */
    public static StrutsActionNamingSchemeType getEnumValue(String name) {
        for (StrutsActionNamingSchemeType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
