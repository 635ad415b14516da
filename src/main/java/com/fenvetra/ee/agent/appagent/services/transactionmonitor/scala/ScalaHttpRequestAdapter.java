/*
 * Presents a Scala framework request to the HTTP transaction code through the HttpRequestData
 * view. initialize stores the request and operation name and returns the adapter itself. The
 * getters then read from that request: through the ScalaAccessors accessor for headers and servlet
 * type, through TransactionReflector for URI, session id, port and status, and through the
 * request's class for target and servlet names. initialize must run before any getter, since every
 * getter uses the stored request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.DefaultHttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ScalaHttpRequestAdapter extends DefaultHttpRequestData
{
    private static final Logger logger;

    static
    {
        logger = Logger.getLogger(decode(""));
    }

    public ScalaHttpRequestAdapter()
    {
        super(ScalaAccessors.getAccessor());
    }

    @Override
    public HttpRequestData initialize(Object request, Object target, String operationName)
    {
        // The target argument is not kept; only the request and operation name are stored.
        this.request = request;
        this.operationName = operationName;
        return this;
    }

    @Override
    public String getTargetName()
    {
        // Simple class name, such as "String" for a java.lang.String request, while getServletName
        // returns the fully qualified name.
        return this.request.getClass().getSimpleName();
    }

    @Override
    public String getServletName()
    {
        return this.request.getClass().getName();
    }

    @Override
    public String getHeaderValue(String name)
    {
        return this.accessor.getHeaderValue(this.request, name);
    }

    /** The correlation key the request arrived with; empty when it arrived with none. */
    public String getCorrelation()
    {
        String key = CorrelationContext.getCorrelation();
        return key != null ? key : "";
    }

    @Override
    public String getServletType()
    {
        return this.accessor.getServletType(this.request);
    }

    @Override
    public String getRequestUri()
    {
        // Reflected once and cached; a null result is looked up again on the next call.
        if (this.requestUri == null)
            this.requestUri = TransactionReflector.getRequestName(logger, this.request);
        return this.requestUri;
    }

    @Override
    public String getLocalAddress()
    {
        // No local address is reported for these requests.
        return null;
    }

    @Override
    public String getSessionId()
    {
        // Value comes from TransactionReflector.getPathName on the request.
        return TransactionReflector.getPathName(logger, this.request);
    }

    @Override
    public int getRemotePort()
    {
        // Value comes from TransactionReflector.getStatusCode on the request.
        return TransactionReflector.getStatusCode(logger, this.request);
    }

    @Override
    public int getStatusCode()
    {
        // Value comes from TransactionReflector.getCountValue on the request.
        return TransactionReflector.getCountValue(logger, this.request);
    }

    @Override
    public String[] getParameterValues(String name)
    {
        return super.getParameterValues(name);
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        int i = arrayOfChar.length;
        // Int keys 7, 2, 16, 63 and 45 cycle by position modulo 5 over the copy from toCharArray.
        for (int j = 0; j < i; j++)
            arrayOfChar[j] = (char)(arrayOfChar[j] ^ (j % 5 == 0 ? 7 : j % 5 == 1 ? 2 : j % 5 == 2 ? 16 : j % 5 == 3 ? 63 : 45));
        return new String(arrayOfChar).intern();
    }
}
