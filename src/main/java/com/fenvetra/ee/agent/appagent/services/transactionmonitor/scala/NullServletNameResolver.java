/*
 * Correlation resolver that yields no key: resolveCorrelationKey ignores its logger and request
 * and always returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletCorrelationResolver;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NullServletNameResolver
    implements ServletCorrelationResolver
{
    public String resolveCorrelationKey(Logger logger, Object request)
    {
        return null;
    }
}
