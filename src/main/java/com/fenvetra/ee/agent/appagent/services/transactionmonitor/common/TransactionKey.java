/*
 * Describes a transaction identity as a list of caller chain entries plus display name, identifier
 * and type strings, and redeclares equals and hashCode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;

import java.util.List;

public interface TransactionKey {

    boolean equals(Object o);

    int hashCode();

    List<CallerChainEntry> getComponents();

    String getDisplayName();

    String getIdentifier();

    String getType();
}
