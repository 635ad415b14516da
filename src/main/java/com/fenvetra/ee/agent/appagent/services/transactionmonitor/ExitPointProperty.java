package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface ExitPointProperty {

    String getName();

    String getSeparator();

    boolean isEnabled();

    String extractJoined(String source);

    /** An enabled identity option takes part in the backend's identity. */
    default boolean isIdentifying() {
        return isEnabled();
    }

    default String formatValue(String value) {
        return extractJoined(value);
    }
}
