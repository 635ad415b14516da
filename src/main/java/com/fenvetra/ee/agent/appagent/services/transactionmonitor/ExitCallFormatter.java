/*
 * Turns a caller chain into one bracketed line; a null chain renders like an empty one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;

/** Renders a chain of calling tiers for the agent's log. */
public final class ExitCallFormatter {

    private ExitCallFormatter() {
    }

    public static String format(List<CallerChainEntry> chain) {
        if (chain == null) {
            return "[]";
        }
        // The builder holds only "[" until the first entry, so the separator starts with the
        // second entry. One entry with component 3, tier 5, type T and id 7 gives [3 -> 5 (T 7)],
        // and an empty list gives [].
        StringBuilder builder = new StringBuilder("[");
        for (CallerChainEntry entry : chain) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(entry.getComponentId()).append(" -> ").append(entry.getTierId())
                    .append(" (").append(entry.getExitPointType()).append(' ').append(entry.getExitCallId()).append(')');
        }
        return builder.append(']').toString();
    }
}
