/*
 * Maps each SQLTokenizer statement type, by its ordinal, to a small case number for a switch. The
 * array is sized to all enum values, so unlisted types keep Java's default of 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.sql.SQLTokenizer;

/** The case numbers of the statement types in the switch of {@link SqlParameterBinder#resolve}; 0 for the others. */
final class StatementTypeSwitchMap {
    static final int[] ORDINALS = new int[SQLTokenizer.StatementType.values().length];

    static {
        // Numbers 1 to 6 must stay distinct and match the switch's cases. Entries go through
        // ordinal(), so reordering the enum is harmless.
        ORDINALS[SQLTokenizer.StatementType.CALL.ordinal()] = 1;
        ORDINALS[SQLTokenizer.StatementType.SELECT.ordinal()] = 2;
        ORDINALS[SQLTokenizer.StatementType.INSERT.ordinal()] = 3;
        ORDINALS[SQLTokenizer.StatementType.UPDATE.ordinal()] = 4;
        ORDINALS[SQLTokenizer.StatementType.MERGE.ordinal()] = 5;
        ORDINALS[SQLTokenizer.StatementType.PROCEDURE.ordinal()] = 6;
    }

    private StatementTypeSwitchMap() {
    }
}
