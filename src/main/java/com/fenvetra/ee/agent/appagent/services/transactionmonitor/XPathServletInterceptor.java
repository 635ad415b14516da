/*
 * Servlet-bound variant of the XML XPath interceptor that differs only in reporting its own
 * interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Names the servlet transaction from the XPath expressions of its match rule, as {@link XmlXPathInterceptor} does,
 * on the document the method it is bound to returns; it is bound under an id of its own.
 */
public class XPathServletInterceptor extends XmlXPathInterceptor {
    /**
     * Taken once when the class is initialised, so every instance reports the same id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
}
