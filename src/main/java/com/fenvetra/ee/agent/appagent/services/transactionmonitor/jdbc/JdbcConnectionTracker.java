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
    public static final int INTERCEPTOR_ID;
    public static final NameValuePair DEFAULT_PAIR;
    private static final String[] MESSAGES;

    static
    {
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
    public void onMethodEndTracked(Object paramObject1, Object paramObject2, String paramString1, String paramString2, Object[] paramArrayOfObject, Throwable paramThrowable, Object paramObject3, int paramInt)
    {
        boolean bool = false;

        TransactionSnapshotContext r = TransactionMonitorService4.getInstance().getCurrentRunContext();
        TransactionSnapshotContext localTransactionSnapshotContext2 = TransactionMonitorService4.getInstance().getTransactionRecord();
        TransactionSnapshotContext localTransactionSnapshotContext1 = r != null ? r : localTransactionSnapshotContext2;

        if (localTransactionSnapshotContext1 != null) {
            TransactionNode localTransactionNode = localTransactionSnapshotContext1.getCurrentNode();
            bool = (localTransactionNode != null) && (localTransactionNode.isEqualTo(paramObject1));
        }

        super.onMethodEndTracked(paramObject1, paramObject2, paramString1, paramString2, paramArrayOfObject, paramThrowable, paramObject3, paramInt);

        if (bool)
            JdbcContextFacade.begin(paramObject2);
    }

    @Override
    public int getInterceptorId()
    {
        return INTERCEPTOR_ID;
    }

    protected PreparedSqlCall createExitPoint(Object paramObject, Object[] paramArrayOfObject, int paramInt) {
        return null;
    }

    @Override
    protected void fillExitCall(TransactionNode paramTransactionNode, Object paramObject1, String paramString1, String paramString2, Object[] paramArrayOfObject, Throwable paramThrowable, Object paramObject2, SnapshotExitCall paramSnapshotExitCall)
    {
        String str = JdbcContextFacade.resolveName(paramObject1, paramString1);
        if (str != null) {
            if (RawSqlConfigListener.isRawSqlEnabled())
            {
                Object[] args = JdbcContextFacade.getArgs(paramObject1);

                if (null != args) {
                    paramSnapshotExitCall.addBindVariables(args);
                }

            }

            paramSnapshotExitCall.setProperties(createProperties(paramObject1, paramString1, paramString2, paramArrayOfObject, paramThrowable, paramObject2));
            paramSnapshotExitCall.setDetailString(str);
        }
    }

    @Override
    protected NameValuePair[] createProperties(Object paramObject1, String paramString1, String paramString2, Object[] paramArrayOfObject, Throwable paramThrowable, Object paramObject2) {
        String str1 = JdbcContextFacade.resolveName(paramObject1, paramString1);

        if (str1 != null) {
            String str2 = SqlParameterBinder.classifySql(str1);

            String str3 = getConnectionTag(paramObject1, paramArrayOfObject, paramObject2);

            NameValuePair[] arrayOfNameValuePair = new NameValuePair[str3 != null ? 3 : 2];

            arrayOfNameValuePair[0] = new NameValuePair(MESSAGES[5], str2);
            arrayOfNameValuePair[1] = DEFAULT_PAIR;
            if (str3 != null) {
                arrayOfNameValuePair[2] = new NameValuePair(MESSAGES[0], str3);
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace(MESSAGES[3] + paramString1 + "" + paramString2 + MESSAGES[2] + str1 + MESSAGES[1] + MESSAGES[4] + str2 + "");
            }

            return arrayOfNameValuePair;
        }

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
            array[0] ^= 0x7;
        }
        return array;
    }

    // second decoding step: xor with a repeating five-value key
    private static String decodeString(char[] temp) {
        char[] temp1 = temp;
        int n1 = temp1.length;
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
