package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraBatchMutateExitPoint extends AbstractCassandraExitPoint
{

    private static final String name = decodeString(stringToChars(""));
    private static final String description =
        decodeString(stringToChars(""));

    private static final Logger logger13 =
        Logger.getLogger(CassandraBatchMutateExitPoint.decodeString(CassandraBatchMutateExitPoint.stringToChars("")));

    @Override
    protected void collectProperties(Object object, Object[] params, List<NameValuePair> properties)
    {
        addReflectedProperty(params[1], properties);
    }

    @Override
    public int getInterceptorId()
    {
        return CassandraBatchMutateExitPoint.interceptorId;
    }

    @Override
    public String getName()
    {
        return CassandraBatchMutateExitPoint.name;
    }

    @Override
    public String getDescription()
    {
        return CassandraBatchMutateExitPoint.description;
    }

    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = ((char) (chars[0] ^ 'I'));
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
            chars[index] = ((char) (chars[index] ^ "\u0013\u0006\u0013dI".charAt(x % 5)));
        }
        return new String(str).intern();
    }

    private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraBatchMutateExitPointInterceptor.ordinal();


}
