/*
 * Holds only the enum that names which part of a business transaction to write out;
 * BusinessTransactionStrings does the conversion.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** The parts of a business transaction that are written out as text, as in correlation headers. */
public final class BTStringConverter {

    public enum ConversionType {
        ID, NAME, COMPONENT, TYPE, MATCH_CRITERIA_TYPE, MATCH_CRITERIA_VALUE
    }

    private BTStringConverter() {
    }
}
