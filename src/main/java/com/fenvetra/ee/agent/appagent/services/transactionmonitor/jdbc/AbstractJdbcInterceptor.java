/*
 * Base interceptor for JDBC exit calls. It treats the invoked object as a java.sql.Statement to
 * reach its connection, then asks JdbcContextFacade for that connection's tag. By default it gives
 * subclasses an empty property array. getConnectionTag catches an SQLException from getConnection,
 * logs it with a fixed message and returns null, so callers must read null as "no tag". The logger
 * name and error message come from private static helpers that xor string literals per character
 * during class initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class AbstractJdbcInterceptor extends AbstractExitCallInterceptor
{

    private static final Logger LOG;
    /**
     * One shared zero-length array is returned by the default createProperties, so the default
     * case allocates nothing per call.
     */
    private static final NameValuePair[] EMPTY_PROPERTIES = new NameValuePair[0];
    /**
     * Read once from the logger in the constructor, so a later change of log level is not
     * reflected in this field.
     */
    private boolean traceEnabled;
    private static final String ERROR_MESSAGE = decodeString(xorChars(""));

    static
    {
        LOG = Logger.getLogger(decodeString(xorChars("")));
    }

    public AbstractJdbcInterceptor()
    {
        this.traceEnabled = LOG.isTraceEnabled();
    }

    @Override
    protected Connection getConnection(Object invokedObject, Object[] parameters, Object returnValue)
        throws SQLException
    {
        // A non-Statement invoked object raises ClassCastException here, and getConnectionTag does
        // not catch that; only SQLException is handled there.
        return ((Statement) invokedObject).getConnection();
    }

    protected NameValuePair[] createProperties(Object invokedObject, String className, String methodName, Object[] parameters, Throwable thrown, Object returnValue)
    {
        return EMPTY_PROPERTIES;
    }

    protected String getConnectionTag(Object invokedObject, Object[] parameters, Object returnValue)
    {
        try
        {
            Connection connection = getConnection(invokedObject, parameters, returnValue);
            return JdbcContextFacade.getTag(connection);
        } catch (SQLException e) {
            // On failure the exception is logged and the method falls through to return null.
            LOG.error(ERROR_MESSAGE, e);
        }return null;
    }

    // first decoding step: single-character strings get an extra xor
    private static char[] xorChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            // A one-character input is xored twice: with 9 here, then with the position-0 key
            // value in decodeString.
            array[0] ^= 9;
        }
        return array;
    }

    // second decoding step: xor with a repeating five-value key
    private static String decodeString(char[] temp) {
        int n1 = temp.length;
        // The key value depends only on the position modulo 5, so index 5 uses the same value as
        // index 0.
        for (int n2 = 0; n1 > n2; n2++) {
            char n4 = temp[n2];
            int n5;
            switch (n2 % 5) {
            case 0:
                n5 = 96;
                break;
            case 1:
                n5 = 63;
                break;
            case 2:
                n5 = 72;
                break;
            case 3:
                n5 = 76;
                break;
            default:
                n5 = 9;
            }
            temp[n2] = (char)(n4 ^ n5);
        }
        // Interning makes equal decoded results share one String instance.
        return new String(temp).intern();
    }
}
