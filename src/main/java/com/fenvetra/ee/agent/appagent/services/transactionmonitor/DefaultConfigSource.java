/*
 * Singleton subclass that adds no behaviour of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The configuration factory shared by the entry point monitors that name transactions from the match tree alone. */
public class DefaultConfigSource extends TransactionConfigFactory {

    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final DefaultConfigSource INSTANCE = new DefaultConfigSource();

    public static DefaultConfigSource getInstance() {
        return INSTANCE;
    }
}
