package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetCountExitPoint extends AbstractCassandraExitPoint
{

    private static final String name = decodeString(stringToChars(""));
    private static final String description =
        decodeString(stringToChars(""));

    private static final Logger logger14 =
        Logger.getLogger(CassandraGetCountExitPoint.decodeString(CassandraGetCountExitPoint.stringToChars("")));

    @Override
    protected void collectProperties(Object object, Object[] params, List<NameValuePair> properties)
    {
        addKeyProperty(params[0], properties);
        addFieldProperty(params[1], properties);
        addMutationProperties(params[2], properties);
        addReflectedProperty(params[3], properties);
    }

    @Override
    public int getInterceptorId()
    {
        return CassandraGetCountExitPoint.interceptorId;
    }

    @Override
    public String getName()
    {
        return CassandraGetCountExitPoint.name;
    }

    @Override
    public String getDescription()
    {
        return CassandraGetCountExitPoint.description;
    }

    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = ((char) (chars[0] ^ 0x4));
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
            chars[index] = ((char) (chars[index] ^ "^ag<\u0004".charAt(x % 5)));
        }
        return new String(str).intern();
    }

    private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraGetCountExitPointInterceptor.ordinal();


}
