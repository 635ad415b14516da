/*
 * Records a JDBC connection rollback as an exit call: the intercepted target object is taken as
 * the Connection, and every resulting snapshot gets the same fixed detail string and a single
 * name/value property. All of these texts and the one-entry property array are built once when the
 * class initialises, and the interceptor id comes from the position of a constant in the
 * registry's enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcRollbackInterceptor extends AbstractExitCallInterceptor
{
    private static final String interceptorName;
    private static final String interceptorDescription;
    /**
     * Public so other code can read the detail text this interceptor writes; assigned once in the
     * static block.
     */
    public static final String detailString;
    public static final String propertyValue;
    /**
     * One pair built from propertyName and propertyValue; fillExitCall passes this same array
     * instance for every snapshot.
     */
    private static final NameValuePair[] properties;
    private static final int interceptorId;
    private static final String propertyName;
    
    @Override
    protected Connection getConnection(final Object o, final Object[] array, final Object o2) throws SQLException {
        // The rollback's receiver is the connection itself, so the target is cast directly and the
        // arguments and other object are ignored; a target that is not a Connection throws
        // ClassCastException.
        return (Connection)o;
    }
    
    @Override
    protected void fillExitCall(final TransactionNode transactionNode, final Object o, final String s, final String s2, final Object[] array, final Throwable t, final Object o2, final SnapshotExitCall snapshotExitCall) {
        // Every parameter except the snapshot is ignored, so each rollback gets the same detail
        // and properties whether it succeeded or threw.
        snapshotExitCall.setDetailString(JdbcRollbackInterceptor.detailString);
        snapshotExitCall.setProperties(JdbcRollbackInterceptor.properties);
    }
    
    @Override
    public int getInterceptorId() {
        return JdbcRollbackInterceptor.interceptorId;
    }
    
    @Override
    public String getName() {
        return JdbcRollbackInterceptor.interceptorName;
    }
    
    @Override
    public String getDescription() {
        return JdbcRollbackInterceptor.interceptorDescription;
    }
    
    static 
    {
        // Each of the five constants is decoded the same way: every character is XORed with a key
        // that cycles 119, 1, 118, 54, 82 by index modulo 5, so index 6 takes 6 % 5 = 1 and key 1,
        // and the result is interned.
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 119;
                    break;
                }
                case 1: {
                    key = 1;
                    break;
                }
                case 2: {
                    key = 118;
                    break;
                }
                case 3: {
                    key = 54;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        propertyName = new String(chars).intern();
        final char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 119;
                    break;
                }
                case 1: {
                    key = 1;
                    break;
                }
                case 2: {
                    key = 118;
                    break;
                }
                case 3: {
                    key = 54;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        propertyValue = new String(chars2).intern();
        final char[] chars3 = "".toCharArray();
        for (int i = 0; i < chars3.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 119;
                    break;
                }
                case 1: {
                    key = 1;
                    break;
                }
                case 2: {
                    key = 118;
                    break;
                }
                case 3: {
                    key = 54;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars3[i] = (char) (chars3[i] ^ key);
        }
        interceptorName = new String(chars3).intern();
        final char[] chars4 = "".toCharArray();
        for (int i = 0; i < chars4.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 119;
                    break;
                }
                case 1: {
                    key = 1;
                    break;
                }
                case 2: {
                    key = 118;
                    break;
                }
                case 3: {
                    key = 54;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars4[i] = (char) (chars4[i] ^ key);
        }
        interceptorDescription = new String(chars4).intern();
        final char[] chars5 = "".toCharArray();
        for (int i = 0; i < chars5.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 119;
                    break;
                }
                case 1: {
                    key = 1;
                    break;
                }
                case 2: {
                    key = 118;
                    break;
                }
                case 3: {
                    key = 54;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            chars5[i] = (char) (chars5[i] ^ key);
        }
        detailString = new String(chars5).intern();
        // Has to come after propertyName and propertyValue are assigned above; read any earlier in
        // this block, those qualified static fields would still be null.
        properties = new NameValuePair[] { new NameValuePair(JdbcRollbackInterceptor.propertyName, JdbcRollbackInterceptor.propertyValue) };
        // Resolved once at class initialisation from the constant's ordinal, so reordering the
        // enum's constants changes the id this interceptor reports.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCConnectionRollbackInteceptor.ordinal();
    }
}
