/*
 * Converts each entry to its name text through TransactionReflector, using that class's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** The name of a named entry (header, parameter). */
final class NameExtractor implements Converter<Object, String> {

    public String convert(Object entry) {
        return TransactionReflector.getNameString(TransactionReflector.getLogger(), entry);
    }
}
