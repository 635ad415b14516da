/*
 * Tells whether a match type name is one of the StringMatchType constants, presumably so that
 * wider sets of type names can be handled apart from the base ones.
 */
package com.fenvetra.ee.controller.api.constants;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class ExtendedStringMatchTypes {

    /**
     * Compares against each constant's exact, case-sensitive name, so a differently cased or null
     * name returns false.
     */
    public static boolean isBaseMatchType(String type) {
        for (StringMatchType t : StringMatchType.values()) {
            if (t.name().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
