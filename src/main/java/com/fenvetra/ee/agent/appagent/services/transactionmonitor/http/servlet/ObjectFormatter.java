/*
 * Hands correlation-key formatting to HttpKeyFormatter and passes along the caller's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpKeyFormatter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ObjectFormatter implements ServletCorrelationResolver {
    @Override
    public String resolveCorrelationKey(Logger log, Object keyObject) {
        return HttpKeyFormatter.format(keyObject, log);
    }
}
