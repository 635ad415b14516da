/*
 * JDBC statement interceptor that takes the SQL string passed as a call's first argument, makes an
 * exit point from it and fills the resulting SnapshotExitCall. fillExitCall stores the trimmed SQL
 * as the detail string. It then builds a property array holding a classification from
 * SqlParameterBinder and a shared default pair. After those, it adds a remote database id read
 * reflectively and a connection tag, each only when present. DbCamJdbcStatementInterceptor extends
 * this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcStatementInterceptor extends AbstractJdbcInterceptor {

    private static final String[] strings;

    static {
        // The array is only allocated here. Its entries are filled by the second static block
        // further down, and class initialization runs both blocks in text order.
        strings = new String[10];
    }

    private static final Logger logger = Logger.getLogger(decodeString(xorChars("")));

    private static final String name = decodeString(xorChars(""));

    private static final String description = decodeString(xorChars(""));

    public static final int interceptorId = FastInterceptorClassRegistry.Id.JDBCStatementInterceptor.ordinal();


    /**
     * Expects params[0] to be a String: any other type throws ClassCastException, and null throws
     * NullPointerException at trim.
     */
    protected PreparedSqlCall createExitPoint(Object object, Object[] params, int sequenceNumber) {
        String sql = ((String) params[0]).trim();
        return new PreparedSqlCall(sql, null, sequenceNumber);
    }


    @Override
    protected void fillExitCall(TransactionNode subTransaction, Object object, String parentMethodName, String parentMethodClassName, Object[] parameters, Throwable throwable, Object result, SnapshotExitCall snapshotExitCall) {
        String sql = ((String) parameters[0]).trim();
        String connectionDescription = SqlParameterBinder.classifySql(sql);
        snapshotExitCall.setDetailString(sql);

        long remoteDatabaseId;
        // The first two slots are always filled; the optional properties go from index 2 onward.
        NameValuePair[] props = new NameValuePair[2];
        props[0] = new NameValuePair(strings[7], connectionDescription);
        props[1] = JdbcConnectionTracker.DEFAULT_PAIR;

        ReflectiveIdReader reflectiveIdReader = ReflectiveIdReader.forObject(object);
        remoteDatabaseId = reflectiveIdReader.readId(object);

        String serviceAttribute = getConnectionTag(object, parameters, result);

        // Each optional property grows the array by one before anything is written, so the final
        // length is 2, 3 or 4.
        if (serviceAttribute != null) {
            NameValuePair[] newProps = new NameValuePair[props.length + 1];
            System.arraycopy(props, 0, newProps, 0, props.length);
            props = newProps;
        }

        // Only a positive id counts; zero or a negative value from readId adds no property.
        if (remoteDatabaseId > 0) {
            NameValuePair[] newProps = new NameValuePair[props.length + 1];
            System.arraycopy(props, 0, newProps, 0, props.length);
            props = newProps;
        }

        // Slots are filled in a fixed order. With both an id and a tag, the id lands at index 2
        // and the tag at index 3; with only a tag, the tag takes index 2.
        int position = 2;
        if (remoteDatabaseId > 0) {
            props[position++] = new NameValuePair(strings[5], remoteDatabaseId);
        }

        if (null != serviceAttribute) {
            props[position++] = new NameValuePair(strings[2], serviceAttribute);
        }

        snapshotExitCall.setProperties(props);
        // The guard keeps the resolve call and the string concatenation off the path unless trace
        // logging is on.
        if (logger.isTraceEnabled()) {
            StatementInfo connectionInfo = SqlParameterBinder.resolve(new PreparedSqlCall(sql, null, snapshotExitCall.getTimeTakenInMillis()));
            logger.trace(strings[1]
                    + parentMethodName
                    + ""
                    + parentMethodClassName
                    + strings[3]
                    + connectionInfo.getSql()
                    + strings[4]
                    + strings[0]
                    + connectionDescription
                    + strings[6]
                    + remoteDatabaseId
                    + ""
            );
        }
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
        strings[0] = decodeString(xorChars(""));
        strings[1] = decodeString(xorChars(""));
        strings[2] = decodeString(xorChars(""));
        strings[3] = decodeString(xorChars(""));
        strings[4] = decodeString(xorChars(""));
        strings[5] = decodeString(xorChars(""));
        strings[6] = decodeString(xorChars(""));
        strings[7] = decodeString(xorChars(""));
        strings[8] = decodeString(xorChars(""));
        strings[9] = decodeString(xorChars(""));
    }

    /**
     * Declared after the second static block, so strings[9] and strings[8] are already set when
     * this pair is built.
     */
    private static NameValuePair defaultPair = new NameValuePair(strings[9], strings[8]);

    /*****************     String decoder   *********************/

    private static char[] xorChars(String str) {
        char[] data = str.toCharArray();
        int len = data.length;
        if (len == 1) data[0] ^= 41;
        return data;
    }

    /**
     * XORs each character in place with one of five constants, picked by its index modulo 5, and
     * then interns the result.
     */
    private static String decodeString(char[] array) {
        for (int i=0, len=array.length; i<len; i++) {
            switch (i % 5) {
                case 0: array[i] ^= 50; continue;
                case 1: array[i] ^= 39; continue;
                case 2: array[i] ^= 122; continue;
                case 3: array[i] ^= 52; continue;
                default: array[i] ^= 41;
            }
        }
        return new String(array).intern();
    }
}
