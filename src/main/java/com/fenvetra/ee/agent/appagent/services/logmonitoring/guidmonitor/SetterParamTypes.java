/*
 * Holds constant parameter lists and cannot be instantiated; each list contains String alone.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * Parameter types of the setters that the log monitoring calls by reflection, one list per slot: each setter takes
 * the new value as its only argument, a string.
 */
final class SetterParamTypes {

    static final Class[] FIRST_SLOT_TYPES = {String.class};
    static final Class[] SECOND_SLOT_TYPES = {String.class};

    private SetterParamTypes() {
    }
}
