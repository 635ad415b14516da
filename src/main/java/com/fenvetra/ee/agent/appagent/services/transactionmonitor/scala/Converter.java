/*
 * Generic single-method conversion of a source value of type S into type T.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

public interface Converter<S, T> {

    T convert(S source);
}
