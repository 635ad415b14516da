package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class ConnectionIdReader extends ReflectiveIdReader
{
    private static final String[] names;

    @Override
    protected long queryId(final Connection connection) throws ReflectionException2
    {
        return toLongId(ReflectionUtil.getFieldValue(connection, ConnectionIdReader.names[1]));
    }

    @Override
    protected String getKey() {
        return ConnectionIdReader.names[0];
    }

    private static String decodeString(final char[] data) {
        for (int k = 0, n = data.length; k < n; ++k) {
            data[k] ^= "o\u0001l9S".charAt(k % 5);
        }
        return new String(data).intern();
    }

    static {
        final String[] array = new String[2];
        array[0] = decodeString("".toCharArray());
        array[1] = decodeString("".toCharArray());
        names = array;
    }
}
