/*
 * Interceptor for prepared-statement calls that turns a tracked JDBC execution into an exit call
 * carrying the SQL text, optional bind values and a small property set. When a method ends, it
 * first checks whether the tracked state is the current node of the active snapshot context. Only
 * after delegating to the superclass, and only when that check held, does it clear the statement's
 * bind values through JdbcContextFacade.begin. fillExitCall and createProperties each look the SQL
 * up through JdbcContextFacade.resolveName; on null they leave the exit call unchanged or return
 * an empty array. Names, property keys and log fragments are built at class initialisation by the
 * local xor helpers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcConnectionTracker extends AbstractJdbcInterceptor
{
    private static final Logger LOG;
    private static final String NAME;
    private static final String DESCRIPTION;
    /**
     * Takes the ordinal of the JDBCPreparedStatementInterceptor registry entry, so
     * getInterceptorId reports that slot's id.
     */
    public static final int INTERCEPTOR_ID;
    /**
     * Built once from MESSAGES[6] and MESSAGES[7] and placed as entry 1 in every property array
     * that createProperties returns.
     */
    public static final NameValuePair DEFAULT_PAIR;
    private static final String[] MESSAGES;

    static
    {
        // MESSAGES must be fully filled before DEFAULT_PAIR is built at the end of this block,
        // because that line reads entries 6 and 7.
        String[] arrayOfString = new String[8];
        NAME = decodeString(xorChars(""));
        DESCRIPTION = decodeString(xorChars(""));
        arrayOfString[0] = decodeString(xorChars(""));
        arrayOfString[1] = decodeString(xorChars(""));
        arrayOfString[2] = decodeString(xorChars(""));
        arrayOfString[3] = decodeString(xorChars(""));
        arrayOfString[4] = decodeString(xorChars(""));
        arrayOfString[5] = decodeString(xorChars(""));
        arrayOfString[6] = decodeString(xorChars(""));
        arrayOfString[7] = decodeString(xorChars(""));
        MESSAGES = arrayOfString;
        LOG = Logger.getLogger(decodeString(xorChars("")));
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementInterceptor.ordinal();
        DEFAULT_PAIR = new NameValuePair(MESSAGES[6], MESSAGES[7]);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId)
    {
        boolean isCurrentNode = false;

        TransactionSnapshotContext runContext = TransactionMonitorService4.getInstance().getCurrentRunContext();
        TransactionSnapshotContext record = TransactionMonitorService4.getInstance().getTransactionRecord();
        // The run context takes precedence, and the transaction record is used only when no run
        // context exists; if both are null, isCurrentNode stays false.
        TransactionSnapshotContext snapshotContext = runContext != null ? runContext : record;

        if (snapshotContext != null) {
            TransactionNode currentNode = snapshotContext.getCurrentNode();
            // Evaluated before super.onMethodEndTracked runs, so the comparison uses the current
            // node as it stood when the method ended.
            isCurrentNode = (currentNode != null) && (currentNode.isEqualTo(state));
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrown, returnValue, interceptorId);

        // When there is no snapshot context or the node differs, the statement's bind values are
        // left in place.
        if (isCurrentNode)
            JdbcContextFacade.begin(invokedObject);
    }

    @Override
    public int getInterceptorId()
    {
        return INTERCEPTOR_ID;
    }

    protected PreparedSqlCall createExitPoint(Object statement, Object[] params, int sequenceNumber) {
        return null;
    }

    @Override
    protected void fillExitCall(TransactionNode node, Object invokedObject, String className, String methodName, Object[] parameters, Throwable exception, Object returnValue, SnapshotExitCall exitCall)
    {
        // A null result means no SQL is known for this statement, and the exit call then gets no
        // bind variables, properties or detail string.
        String sql = JdbcContextFacade.resolveName(invokedObject, className);
        if (sql != null) {
            // Bind values are attached only when raw SQL capture is enabled and the facade returns
            // a non-null argument array for the statement.
            if (RawSqlConfigListener.isRawSqlEnabled())
            {
                Object[] args = JdbcContextFacade.getArgs(invokedObject);

                if (null != args) {
                    exitCall.addBindVariables(args);
                }

            }

            // createProperties repeats the same resolveName lookup, so the SQL is resolved twice
            // per exit call.
            exitCall.setProperties(createProperties(invokedObject, className, methodName, parameters, exception, returnValue));
            exitCall.setDetailString(sql);
        }
    }

    @Override
    protected NameValuePair[] createProperties(Object invokedObject, String className, String methodName, Object[] parameters, Throwable thrown, Object returnValue) {
        String sql = JdbcContextFacade.resolveName(invokedObject, className);

        if (sql != null) {
            String statementType = SqlParameterBinder.classifySql(sql);

            String connectionTag = getConnectionTag(invokedObject, parameters, returnValue);

            // The size depends on whether a tag was found: 2 entries (statement type, default
            // pair), or 3 with the tag last. For example, getConnectionTag returns null after an
            // SQLException, which gives length 2.
            NameValuePair[] properties = new NameValuePair[connectionTag != null ? 3 : 2];

            properties[0] = new NameValuePair(MESSAGES[5], statementType);
            properties[1] = DEFAULT_PAIR;
            if (connectionTag != null) {
                properties[2] = new NameValuePair(MESSAGES[0], connectionTag);
            }

            // The guard avoids building the concatenated trace string unless trace logging is on.
            if (LOG.isTraceEnabled()) {
                LOG.trace(MESSAGES[3] + className + "" + methodName + MESSAGES[2] + sql + MESSAGES[1] + MESSAGES[4] + statementType + "");
            }

            return properties;
        }

        // With no SQL known, a shared empty array is returned instead of one holding only the
        // default pair.
        return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    // first decoding step: single-character strings get an extra xor
    private static char[] xorChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            // A one-character input is xored with 7 here and again with the position-0 key value
            // in decodeString.
            array[0] ^= 0x7;
        }
        return array;
    }

    // second decoding step: xor with a repeating five-value key
    private static String decodeString(char[] temp) {
        char[] temp1 = temp;
        int n1 = temp1.length;
        // The key value cycles by position modulo 5, and each character is replaced in place in
        // the passed array.
        for (int n2 = 0; n1 > n2; n2++) {
            char[] temp2 = temp1;
            int n3 = n2;
            char n4 = temp2[n3];

            int n5;
            switch (n2 % 5) {
            case 0:
                n5 = 116;
                break;
            case 1:
                n5 = 64;
                break;
            case 2:
                n5 = 104;
                break;
            case 3:
                n5 = 55;
                break;
            default:
                n5 = 7;
            }

            temp2[n3] = (char)(n4 ^ n5);
        }

        return new String(temp1).intern();
    }
}
