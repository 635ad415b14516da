/*
 * Adds to ConcurrentSet only a final back reference to the TransactionMonitorConfigurator it
 * belongs to.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.ConcurrentSet;

/**
 * The names of the classes that a class-name rule of the transaction monitor configurator accepted, as the rule's
 * matcher adds them when the engine instruments a class.
 */
final class CacheCollection extends ConcurrentSet<String> {

    final TransactionMonitorConfigurator owner;

    CacheCollection(TransactionMonitorConfigurator owner) {
        this.owner = owner;
    }
}
