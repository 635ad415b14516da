/*
 * Exit-call interceptor for calls that open a database connection, plugged into
 * AbstractExitCallInterceptor through its hook methods. It never skips and always captures a call,
 * takes the Connection from the intercepted method's return value, and fills each snapshot exit
 * call with the same detail string and one-entry property array. Every string and the property
 * array are built once in the static block, and the interceptor id comes from the
 * FastInterceptorClassRegistry enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcConnectInterceptor extends AbstractExitCallInterceptor {

    private static final String name;
    private static final String description;
    public static final String detailString;
    public static final String propertyValue;
    /**
     * A single one-element array built in the static block and passed to every exit call this
     * interceptor fills.
     */
    private static final NameValuePair[] properties;
    private static final int interceptorId;
    private static final String propertyName;

    @Override
    protected boolean shouldSkipCall(TransactionNode node) {
        return false;
    }

    @Override
    protected boolean shouldCaptureCall(TransactionNode node) {
        return true;
    }

    @Override
    protected Connection getConnection(Object invokedObject, Object[] args, Object result) throws SQLException {
        // The return value is cast directly, so a null result yields null and a non-Connection
        // result throws ClassCastException.
        return (Connection) result;
    }

    @Override
    protected void fillExitCall(TransactionNode node, Object invokedObject, String clazz, String method, Object[] args, Throwable thrown, Object result, SnapshotExitCall call) {
        call.setDetailString(detailString);
        call.setProperties(properties);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    static {
        // propertyName and propertyValue must be decoded before the properties array is built
        // below.
        propertyName = xorDecode("".toCharArray());
        description = xorDecode("".toCharArray());
        propertyValue = xorDecode("".toCharArray());
        detailString = xorDecode("".toCharArray());
        name = xorDecode("".toCharArray());

        properties = new NameValuePair[]{new NameValuePair(propertyName, propertyValue)};
        // The id is an enum ordinal, so reordering the Id constants changes it.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCConnectInterceptor.ordinal();
    }

    /**
     * Each character is XORed in place with a key chosen by its index mod 5 from 44, 50, 6, 74 and
     * 104, so index 6 uses key 50; unlike the other classes there is no one-character pre-step,
     * and the result is interned.
     */
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            char key = 0;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 74;
                    break;
                case 4:
                    key = 104;
                    break;
                default:
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
