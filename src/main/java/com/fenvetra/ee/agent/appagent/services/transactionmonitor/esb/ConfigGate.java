/*
 * A comparator that orders any two objects by their string forms, ignoring case.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import java.util.Comparator;

/** Orders the header names of a message the way HTTP compares them: ignoring case. */
public class ConfigGate implements Comparator<Object> {

    /** @param owner the interceptor that adds the headers */
    public ConfigGate(Object owner) {
    }

    public int compare(Object first, Object second) {
        // A null compares as the word null, and "Accept" equals "accept", so a sorted map keeps
        // only one of them.
        return String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
    }
}
