/*
 * Holds a table from each string match type to a case number from 1 to 7, filled once when the
 * class loads, so a switch on typeOrdinals[type.ordinal()] can choose the matching protobuf type.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * Maps a string match type to the case number that StringMatchConverter turns into the protobuf type.
 */
final class StringMatchTypeMapping {
    /**
     * Sized to the enum so every ordinal indexes it; a match type not assigned below keeps 0 and
     * matches no case.
     */
    static final int[] typeOrdinals = new int[StringMatchType.values().length];

    static {
        typeOrdinals[StringMatchType.CONTAINS.ordinal()] = 1;
        typeOrdinals[StringMatchType.ENDSWITH.ordinal()] = 2;
        // For example, EQUALS reads as 3 and is handled by case 3.
        typeOrdinals[StringMatchType.EQUALS.ordinal()] = 3;
        typeOrdinals[StringMatchType.INLIST.ordinal()] = 4;
        typeOrdinals[StringMatchType.IS_NOT_EMPTY.ordinal()] = 5;
        typeOrdinals[StringMatchType.STARTSWITH.ordinal()] = 6;
        typeOrdinals[StringMatchType.MATCHES_REGEX.ordinal()] = 7;
    }

    private StringMatchTypeMapping() {
    }
}
