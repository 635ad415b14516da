/*
 * Handles Cassandra get calls by reusing the base class's snapshot reporting and supplying only
 * the argument mapping, interceptor identity, and its own decoding routine used to build its name,
 * description and logger category at class initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetExitPoint extends AbstractCassandraExitPoint
{

    private static final String name = decodeString(stringToChars(""));
    private static final String description =
        decodeString(stringToChars(""));

    private static final Logger logger15 =
        Logger.getLogger(CassandraGetExitPoint.decodeString(CassandraGetExitPoint.stringToChars("")));

    @Override
    protected void collectProperties(Object object, Object[] params, List<NameValuePair> properties)
    {
        // Assumes at least three arguments: a key that is null or a ByteBuffer, a column-like
        // object, and an object read by addReflectedProperty; pairs appear in that order.
        addKeyProperty(params[0], properties);
        addKeyAndValueProperties(params[1], properties);
        addReflectedProperty(params[2], properties);
    }

    @Override
    public int getInterceptorId()
    {
        return CassandraGetExitPoint.interceptorId;
    }

    @Override
    public String getName()
    {
        return CassandraGetExitPoint.name;
    }

    @Override
    public String getDescription()
    {
        return CassandraGetExitPoint.description;
    }

    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = ((char) (chars[0] ^ '>'));
        }
        return chars;
    }

    private static String decodeString(char[] encoded)
    {
        char[] str = encoded;
        int y = str.length;
        for (int x = 0; y > x; x++)
        {
            int index = x;
            char[] chars = str;
            chars[index] = ((char) (chars[index] ^ "`G<q>".charAt(x % 5)));
        }
        return new String(str).intern();
    }

    /**
     * Ordinal of this interceptor's registry enum constant; it is assigned last during class
     * initialisation and is read only by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraGetExitPointInterceptor.ordinal();


}
