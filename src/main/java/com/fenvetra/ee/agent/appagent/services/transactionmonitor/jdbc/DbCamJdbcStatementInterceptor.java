/*
 * Statement interceptor that adds two steps to the parent JDBC statement interceptor. When a
 * tracked call ends, it propagates the current transaction's id onto the connection behind the
 * returned object. When exit-call properties are built, it appends database information taken from
 * that same connection. Both steps get the connection through the inherited getConnection and pass
 * it to JdbcTagger. An SQLException in either step is logged, and the parent behaviour still runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.SQLException;

public class DbCamJdbcStatementInterceptor extends JdbcStatementInterceptor {
    private static final String name;

    private static final String description;

    public static final int interceptorId;

    private static final Logger logger;

    private static final String[] strings;

    static {
        description = decodeString(xorChars(""));
        name = decodeString(xorChars(""));
        strings = new String[2];
        strings[0] = decodeString(xorChars(""));
        strings[1] = decodeString(xorChars(""));
        // The id is the ordinal of the enum constant, so it changes if the constants of
        // FastInterceptorClassRegistry.Id are reordered.
        interceptorId = FastInterceptorClassRegistry.Id.DBCamIntegrationStatementInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(xorChars("")));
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


    @Override
    public void onMethodEndTracked(Object parentObject, Object returnValue, String parentMethodName, String parentMethodClassName, Object[] parameters, Throwable throwable, Object fieldValue, int executionCode) {
        boolean flag = AgentFlags.stateGe;
        TransactionContext2 transactionContext = TransactionMonitorService4.getInstance().getCurrentContext();
        // Without an active transaction there is no id to propagate, so tagging is skipped, but
        // the parent hook below still runs.
        if (transactionContext != null) {
            try {
                JdbcTagger.propagateId(getConnection(returnValue, null, null), transactionContext);
            } catch (SQLException e) {
                logger.error(DbCamJdbcStatementInterceptor.strings[0], e);
            }
        }
        // Runs after the tagging attempt whatever its outcome, so a failure to tag never
        // suppresses the parent's exit-call handling.
        super.onMethodEndTracked(parentObject, returnValue, parentMethodName, parentMethodClassName, parameters, throwable, fieldValue, executionCode);
        if (AgentFlags.stateA) {
            AgentFlags.stateGe = !flag;
        }
    }


    @Override
    protected NameValuePair[] createProperties(Object object, String parentMethodName, String parentMethodClassName, Object[] parameters, Throwable throwable, Object fieldValue) {
        NameValuePair[] properties = super.createProperties(object, parentMethodName, parentMethodClassName, parameters, throwable, fieldValue);
        try {
            return JdbcTagger.appendDatabaseInfo(properties, getConnection(object, null, null));
        } catch (SQLException e) {
            logger.error(DbCamJdbcStatementInterceptor.strings[1], e);
            // On failure the parent's properties are returned unchanged, so the exit call still
            // keeps its basic fields.
            return properties;
        }
    }

    /*****************     String decoder   *********************/

    private static char[] xorChars(String cryptic) {
        char[]raw = cryptic.toCharArray();
        int len = raw.length;
        if (len == 1) raw[0] ^= 49;
        return raw;
    }

    private static String decodeString(char[] c) {

        for (int i=0, l=c.length; i<l; i++) {
            switch (i % 5) {
                case 0: c[i] ^= 126; continue;
                case 1: c[i] ^= 101; continue;
                case 2: c[i] ^= 80; continue;
                case 3: c[i] ^= 19; continue;
                default: c[i] ^= 49;
            }
        }
        return new String(c).intern();
    }
}
