/*
 * Converts a request entry into an HttpRequestParam of its name and value, both read through
 * TransactionReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestParam;
import com.fenvetra.util.org.apache.log4j.Logger;

/** A named entry of a request as a parameter: its name and value. */
final class RequestExtractor implements Converter<Object, HttpRequestParam> {

    public HttpRequestParam convert(Object entry) {
        // One logger is fetched and used for both reads.
        Logger log = TransactionReflector.getLogger();
        return new HttpRequestParam(TransactionReflector.getNameString(log, entry), TransactionReflector.getValueString(log, entry));
    }
}
