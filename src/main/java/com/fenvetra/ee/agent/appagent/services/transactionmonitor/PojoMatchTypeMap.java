/*
 * Maps each POJOMatchType ordinal to a fixed number from 1 to 4 for the four listed constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

class PojoMatchTypeMap {
    /**
     * The array is sized to the enum as loaded, and slots for other constants stay 0; a listed
     * constant missing at runtime raises NoSuchFieldError, which is caught so the remaining ones
     * still get their numbers.
     */
    static final int[] ordinalIndex = new int[POJOMatchType.values().length];

    static {
        try {
            ordinalIndex[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            ordinalIndex[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            ordinalIndex[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            ordinalIndex[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
    }
}
