/*
 * Records exit calls for JDBC statement batch executions. The static initializer unmasks the name,
 * description, log category and detail fragments, and builds one default property pair.
 * fillExitCall looks up the ContextInfo that JdbcContextFacade keeps for the statement and turns
 * it into the exit call's detail string, bind variables, dropped-query count and batch flags.
 * onMethodEndTracked runs the superclass handling and then releases the facade's context when the
 * current node is this statement. RuntimeFlags.altFlowLevel decides whether the first matching
 * branch ends fillExitCall or later branches may overwrite its detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * The connection for the exit call is taken from the intercepted object, which getConnection casts
 * to Statement.
 */
public class JdbcUpdateBatchInterceptor extends AbstractExitCallInterceptor
{
    /** Logger reference */
    private static final Logger logger;

    /** Trace state cached per instance */
    private final boolean traceEnabled							= logger.isTraceEnabled();

    /** Interceptor ID */
    private static final int interceptorId;

    /** Interceptor Name */
    private static final String interceptorName;
        
    /** Interceptor Description */
    private static final String interceptorDescription;
    
    private static final String internalTag; 

    /** Properties set on every exit call */
    private static NameValuePair[] defaultProperties;

	/** Decoded text fragments used in exit call details */
	private static final String[] strings;

	static {
		String[] tmp1 = new String[5];
		internalTag = decode(prepare(""));
		interceptorName = decode(prepare(""));
		interceptorDescription = decode(prepare(""));
	    tmp1[0]=decode(prepare(""));
	    tmp1[1]=decode(prepare(""));
	    tmp1[2]=decode(prepare(""));
	    tmp1[3]=decode(prepare(""));
	    tmp1[4]=decode(prepare(""));
	    strings=tmp1;
	    // The logger is assigned in this initializer, before any instance exists, so the
	    // per-instance traceEnabled initializer can read it.
	    logger = Logger.getLogger(decode(prepare("")));
	    // The interceptor ID is the ordinal of this interceptor's constant in the registry enum.
	    interceptorId = FastInterceptorClassRegistry.Id.JDBCUpdateBatchInteceptor.ordinal();
	    defaultProperties = new NameValuePair[] {
	        new NameValuePair(strings[3], strings[4])
	    };
	}

    @Override
    public void onMethodEndTracked(Object objectInstance,
            Object transactionContext, String className, String methodName,
            Object[] parameterValues, Throwable thrownException,
            Object returnValue, int startingStackDepth)
    {
    	// The node is read before the superclass call, so the check below uses the node that was
    	// current on entry.
    	final AgentContext ctx = AgentContext.getInstance();
    	final TransactionNode en = ctx.getCurrentNode();
        super.onMethodEndTracked(objectInstance, transactionContext, className, methodName,
        		parameterValues, thrownException, returnValue, startingStackDepth);
        // Releases only when there is a current node and it matches this statement; a null node
        // skips the release.
        if(en != null && en.isEqualTo(objectInstance) ){JdbcContextFacade.release(transactionContext);}
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected void fillExitCall(TransactionNode parentFunction, Object objectInstance, String className, String methodName, Object[] parameterValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCall)
    {
    	// Read once, so the whole method uses one value: with 0, each branch that fills the exit
    	// call returns at once. Otherwise execution falls through, and later branches may replace
    	// the detail.
    	int flowLevel = RuntimeFlags.altFlowLevel;
        final TransactionContext ctx = AgentContext.getInstance().getCurrentTransaction();
        //If no context or SQL capture is disabled then don't record requests
        if (ctx != null && (ctx.isCapturing() || SnapshotService4.sqlCapture))
        {
            // Default properties are set before any branch, so every captured exit call has them
            // even when no SQL is known.
            exitCall.setProperties(defaultProperties);

            ContextInfo state = JdbcContextFacade.getInfo(objectInstance);
            
            // Without state, the SQL comes from the facade's name lookup instead. Example: with
            // flowLevel 0 and a resolved name, the detail is strings[0] followed by that SQL.
            if (state == null)
            {
                String sql = JdbcContextFacade.resolveName(objectInstance, className);
                if (sql != null)
                {
                    exitCall.setDetailString(strings[0] + sql);
                    if(flowLevel == 0){ return; }
                }
                
                // No SQL is known for the statement
                exitCall.setDetailString(strings[2]);
                return;
            }

            //Normal case where we have the state
            if (state.hasMultipleStatements())
            {
                // Several statements in one batch are filled by the helper from the whole state.
                ExitCallHelper.fillFromState(exitCall, state);
                if(flowLevel == 0){ return; }
            }

            // In raw mode, bind variables take precedence. Without them, the captured SQL map is
            // listed under a header line.
            if (RawSqlConfigListener.isRawSqlEnabled())
            {
                List<NameValuePair> bindVariables = state.getBindVariables();
                if( null != bindVariables && bindVariables.size() > 0)
                {
                    exitCall.setDetailString(state.getSqlText());
                    exitCall.addBindVariables(state.getBindVariables());
                    exitCall.setQueryDroppedCount(state.getDroppedCount());
                    exitCall.setPreparedStmtBatch(true);
                    if(flowLevel == 0){ return; }
                }
            	// This will put the statements captured in the state in the result
                Map<String, BatchEntry> sqlMap = state.getSqlMap();
                if(null != sqlMap && !sqlMap.isEmpty())
                {
                    StringBuilder detail = new StringBuilder();
                    detail.append(strings[1]).append(JdbcConstants.newline);
                    ExitCallHelper.appendSqlMap(sqlMap, detail);
                    exitCall.setDetailString(detail.toString());
                    exitCall.setQueryDroppedCount(state.getDroppedCount());
                    exitCall.setPreparedStmtBatch(true);
                }
                // With flowLevel 0 this returns even when neither raw branch set anything, so the
                // branches below run only when raw SQL is off.
                if(flowLevel == 0){ return; }
            }

            Map<String, BatchEntry> sql = state.getSqlMap();

            // Reports the first statement and its batch count
            if(null != sql && !sql.isEmpty())
            {
                // Only the first key the map's iterator yields is reported. Example: a map holding
                // one statement with count 3 gives that SQL as detail and an add-batch count of 3.
                String sqlS = (String)sql.keySet().iterator().next();
                exitCall.setDetailString(sqlS);
                exitCall.setAddBatchCountForPS(sql.get(sqlS).getCount());
                exitCall.setQueryDroppedCount(state.getDroppedCount());
                exitCall.setPreparedStmtBatch(true);
                if(flowLevel == 0){ return; }
            }

            // Reached when the SQL map is null or empty (or the flow level allows fall-through).
            // Bind variables with their SQL text are the last source of detail.
            List<NameValuePair> bindVariables = state.getBindVariables();
            if( null != bindVariables && bindVariables.size() > 0)
            {
                exitCall.setDetailString(state.getSqlText());
                exitCall.addBindVariables(state.getBindVariables());
                exitCall.setQueryDroppedCount(state.getDroppedCount());
                exitCall.setPreparedStmtBatch(true);
            }
        }
    }
    
    @Override
    protected Connection getConnection(Object instance, Object[] parameters, Object returnValue) throws SQLException
    {
        return ((Statement)instance).getConnection();
    }

    @Override
    public String getName()
    {
        return interceptorName;
    }

    @Override
    public String getDescription()
    {
        return interceptorDescription;
    }
    
	/** Applies the extra mask used for strings shorter than two characters */
	private static char[] prepare(String str) {
		// Only a one-character string gets this extra XOR before decode; empty and longer strings
		// pass through unchanged.
		char[] chars = str.toCharArray();
		if( chars.length == 1 ) {
			chars[0] ^= 'P';
		}
		return chars;
	}

    /** Removes the XOR mask from the characters */
    private static String decode(char[] chars) {
    	// Each character is XORed in place with one of five keys chosen by index mod 5.
    	for (int i = 0, l = chars.length; i < l; i++) {
        	char key;
        	switch (i % 5) {
            	case 0: key = 'g';  break;
				case 1: key = '=';  break;
				case 2: key = 'T';  break;
				case 3: key = 'g';  break;
	            default: key = 'P'; break;
	        }
	        chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
