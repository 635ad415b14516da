package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedSqlCache;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.SqlCache;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.CountingMap;
import com.fenvetra.ee.util.collections.bounded.EvictionPolicy;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.sql.SqlNormalizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.EnumSet;
import java.util.Map;

/**
 * A state cache for SQL activity for a transaction.  It tracks
 * statements to SQL, bindvariable values for SQL, and execution info for SQL.
 * Statements are compared by identity.
 */
class JdbcStatementCache 
{

    /** Logger reference */
    private static Logger logger = Logger.getLogger(decode(prepare("")));
    
    /** Limit of the overflow warning throttle */
    public static final int overflowThreshold = 5;
    
    /** We store the actual SQL statements by statement reference */
    private final Map<Object,String> sqlByStatement;
    
    /** The bindvalues for sql used by prepared statements */
    private Map<Object,Object[]> bindValuesByStatement;

    /** The state of the statement and its execution, if any */
    private final Map<Object,ContextInfo> stateByStatement;

    /** Warning throttle counter */
    private final BoundedCounter threadCounter = new BoundedCounter();
    
    /** The scheduled eviction task for this cache */
    private final ScheduledTask evictionTask;
    
    /** Whether the maps are bounded by the per-transaction SQL limit */
    private final boolean boundedCache;
    
    /** Set when SQL could not be stored because the cache was full */
    private boolean overflowed;
    

    /**
     * Creates the maps of the state cache
     */
    JdbcStatementCache(boolean bounded)
    {
        this.boundedCache = bounded;
        if(bounded){
        	// Twice the per-transaction SQL limit
        	int capacity = 2 * SnapshotService4.maxCalls;
        	
            this.sqlByStatement = new CacheBuilder()
            .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
            .withCapacity(capacity)
            .withCategory(strings[19])
            .withName(strings[21])
            .build();

            this.bindValuesByStatement = new CacheBuilder()
            .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
            .withCapacity(capacity)
            .withCategory(strings[19])
            .withName(strings[22])
            .build();

            
            this.stateByStatement = new CacheBuilder()
            .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
            .withCapacity(capacity)
            .withCategory(strings[19])
            .withName(strings[20])
            .build();
            
            this.evictionTask = AgentConfiguration.getInstance().scheduleAtFixedRate(
                    new StatementCacheEvictor(this), 
                    5, 
                    5, 
                    AgentTimeUnit.SECONDS);
            
            registerEvictionTask();
        }
        else
        {
            if (AgentContext.getInstance().useFilteredSqlCache())
            {
                this.sqlByStatement = new BoundedSqlCache(new ClassStringMap(200),
                        2 * SnapshotService4.maxCalls,
                        EvictionPolicy.DEFAULT,
                        strings[19],
                        strings[21]);
            }
            else
            {
                this.sqlByStatement = new SqlCache(
                        2 * SnapshotService4.maxCalls,
                        EvictionPolicy.DEFAULT,
                        strings[19],
                        strings[21]);
            }
            this.bindValuesByStatement = new SqlCache(
                    2 * SnapshotService4.maxCalls,
                    EvictionPolicy.DEFAULT,
                    strings[19],
                    strings[22]);
            this.stateByStatement = new SqlCache(
                    2 * SnapshotService4.maxCalls,
                    EvictionPolicy.DEFAULT,
                    strings[19],
                    strings[20]);
            this.evictionTask = null;
        }
    }
    

    /**
     * We have to have a way of flagging that we should stop collecting on overflow
     */
    public boolean isOverflowed() {
		return this.overflowed;
	}


	/** Clear out all the state of the instance */
    void clearAll()
    {
        this.sqlByStatement.clear();
        this.bindValuesByStatement.clear();
        this.stateByStatement.clear();
        this.overflowed = false;
    }
    
    /** Returns the maximum number of queries that a transaction can collect */
    private int getCapacity() {
    	return this.boundedCache? SnapshotService4.maxCalls : SnapshotService4.maxCalls;
    }
    
    /** Returns the number of SQL statements in the cache */
    int size() {
    	return this.boundedCache? ((CountingMap) (Object) this.sqlByStatement).getLiveCount() : this.sqlByStatement.size();
    }
    
    /**
     * Add a new query into the cache.
     */
    void putSql(Object preparedStatementHandle, String sql)
    {
    	
    	if(this.size() > getCapacity()) {
    		this.handleOverflow();
    		return;
    	}
    	    	
        this.sqlByStatement.put(preparedStatementHandle, sql);
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[13]+
                    sql+
                    strings[0]+
                    strings[12]+
                    System.identityHashCode(preparedStatementHandle)+
                    strings[3]);
        }
    }
    
    /**
     * Called when the cache is full. Marks the cache as overflowed and logs
     * a throttled warning.
     */
    private void handleOverflow()
    {
    	this.overflowed = true;
    	
        if (!(threadCounter.nextCount() >= overflowThreshold || threadCounter.getIntervalCount() > overflowThreshold))
        {
            String msg = boundedCache? strings[15] : 
                                        strings[18];

            TransactionContext ctx = AgentContext.getInstance().getCurrentTransaction();
            if(ctx != null){
                logger.info(msg + strings[17]+ctx); 
                if(!RuntimeFlags.altFlow){ return; }
            }
            if(AgentContext.getInstance().getTransactionRecord() != null) {
                logger.info(msg + strings[14]+ctx);
                if(!RuntimeFlags.altFlow){ return; }
            }
            
            logger.info(msg + strings[16]);
        }
    }
    
    /**
     * Removes a querystring from the cache
     */
    void removeStatement(Object preparedStatementHandle)
    {
        String sql = this.sqlByStatement.remove(preparedStatementHandle);
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[24]+
                    System.identityHashCode(preparedStatementHandle)+
                    strings[0]+
                    strings[23]+
                    sql+
                    strings[7]);
            
        }
        // We also take this opportunity to drop the bind variable values and the state
        this.bindValuesByStatement.remove(preparedStatementHandle);
        this.stateByStatement.remove(preparedStatementHandle);
    }
    

    /**
     * Gets a querystring from the cache
     */
    String getSql(Object preparedStatementHandle)
    {
        String sql = this.sqlByStatement.get(preparedStatementHandle);
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[8]+
                    sql+
                    strings[0]+
                    strings[1]+
                    System.identityHashCode(preparedStatementHandle)+
                    strings[7]);
        }
        return sql;
    }
    
    /** 
     * Sets a bindvariable into the entry for the bind values
     * @param preparedStatementHandle The statement instance 
     * @param index The 1-based parameter index
     * @param value The bound value
     */
    void setBindValue(Object preparedStatementHandle, Integer index, Object value)
    {
        String sql = this.sqlByStatement.get(preparedStatementHandle);
        if (sql != null)
        {
            Object[] bindValues = this.bindValuesByStatement.get(preparedStatementHandle);
    
            if (null == bindValues)
            {
                int queryParams = SqlParameterBinder.countParameters(sql);
                bindValues = new Object[queryParams];
                this.bindValuesByStatement.put(preparedStatementHandle, bindValues);
            }
            
            int setIndex = index.intValue() - 1;
            if (setIndex >= 0 && setIndex < bindValues.length)
            {
                // JDBC bind variables are 1 based, java arrays are 0 based
                bindValues[setIndex] = value;
                
                if (logger.isTraceEnabled())
                {
                    logger.trace(strings[10]+
                            System.identityHashCode(preparedStatementHandle)+
                            strings[0]+
                            strings[9]+
                            StringUtils.arrayToString(bindValues)+
                            strings[3]);
                }
            } 
        }
    }
    
    /**
     * Gets the object array of bind values
     */
    Object[] getBindValues(Object preparedStatementHandle)
    {
        Object[] bindValues = this.bindValuesByStatement.get(preparedStatementHandle);
        return bindValues;
    }
    
    /**
     * Returns the cached ContextInfo for this Statement instance, creating it
     * if there is none. If the cached one is overflowed, null is returned
     * @param preparedStatementHandle The statement instance
     * @param plainStatement Passed to a newly created ContextInfo
     */
    private ContextInfo getOrCreateState(Object preparedStatementHandle, boolean plainStatement)
    {
        ContextInfo state = this.stateByStatement.get(preparedStatementHandle);
        if(state == null) {
        	state = new ContextInfo(plainStatement);
        	this.stateByStatement.put(preparedStatementHandle, state);
        	if(!RuntimeFlags.altFlow){ return state; }
        } 
        // Reaching the history size in any of the counts marks the state overflowed
        if(state.getStatementCount() >= SnapshotService4.historySize ||
                state.getBatchCount() >= SnapshotService4.historySize ||
                state.getExecutionCount() >= SnapshotService4.historySize) {
            
            state.markOverflowed();
            return null;
        }
        return state;
    }
    
    /**
     * For recording SQL after statement execution, this method will obtain
     * the ContextInfo for the statement, store a SQL statement in it (normalized
     * unless raw SQL is enabled) and write trace data about interesting state info.
     * 
     * @param preparedStatementHandle
     * @param sql The SQL executed by the statement
     */
    void recordSql(Object preparedStatementHandle, String sql)
    {
        ContextInfo state = getOrCreateState(preparedStatementHandle, true);
    	if(state == null) { return; }
        if(!RawSqlConfigListener.isRawSqlEnabled())
	    {
	    	sql = new SqlNormalizer(sql).normalize();
	        state.markNormalized();
	    }
	    state.addSql(sql);

	    if (logger.isTraceEnabled()) {
	        logger.trace(strings[5]+
	                sql+
	                strings[0]+
	                strings[11]+
	                System.identityHashCode(preparedStatementHandle)+
	                strings[3]);
	    }
    }
    
    /**
     * This method flushes the SQL and bind values into the context info
     * for this statement.
     * 
     * @param preparedStatementHandle Reference to prepared statement
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcStatementCache#getBindValues(Object)
     */
    void flushState(Object preparedStatementHandle)
    {
        String sql = this.sqlByStatement.get(preparedStatementHandle);
        if(sql == null) { return; }
        
        ContextInfo state = getOrCreateState(preparedStatementHandle, false);
        if(state == null) { return; }
	    
        Object[] bindValues = this.bindValuesByStatement.get(preparedStatementHandle); 
        if(null != bindValues) {
            Object[] bindValuesCopy = new Object [bindValues.length];
            for(int i = 0; i < bindValues.length; i++) {
            	bindValuesCopy[i] = bindValues[i];
            	bindValues[i] = null;
            	if(RuntimeFlags.altFlow){ break; }
            }
            
            state.addSqlWithBinds(sql, bindValuesCopy);
        	if(RuntimeFlags.altFlow){ state.addSql(sql); }
        }
        else
        {
        	state.addSql(sql);
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace(strings[5]+
                    sql+
                    strings[4]+
                    StringUtils.arrayToString(bindValues)+
                    strings[0]+
                    strings[6]+
                    System.identityHashCode(preparedStatementHandle)+
                    strings[3]);
        }
    }
    
    /**
     * Gets the Context info for a statement
     */
    ContextInfo getState(Object preparedStatementHandle)
    {
        ContextInfo state = this.stateByStatement.get(preparedStatementHandle);
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[2]+ state+
                    strings[0]+
                    strings[1]+
                    System.identityHashCode(preparedStatementHandle)+"");
        }
        return state;
    }
    
    /**
     * Removes a context info from the statement
     */
    void removeState(Object preparedStatementHandle)
    {
        this.stateByStatement.remove(preparedStatementHandle);
        // We also take this opportunity to drop the bind variable values
        this.removeBindValues(preparedStatementHandle);
    }
    
    /**
     * Drops the bind values of a statement
     */
    void removeBindValues(Object preparedStatementHandle)
    {
        this.bindValuesByStatement.remove(preparedStatementHandle);
    }
    
    /**
     * Clean up internal state
     */
    void shutdown()
    {
        this.clearAll();
        if(evictionTask != null) {
        	evictionTask.cancel(false);
        }
    }
    
    private void registerEvictionTask()
    {
        AgentContext ctx = AgentContext.getInstance();
        ctx.registerStatementMaps(new StatementCacheMaps(
                this.sqlByStatement,
                this.stateByStatement,
                this.bindValuesByStatement));
    }
    
    /** Accessors for the backing maps */
    static Map getSqlMap(JdbcStatementCache cache) {
        return cache.sqlByStatement;
    }
    static Map getBindValuesMap(JdbcStatementCache cache) {
        return cache.bindValuesByStatement;
    }
    static Map getStateMap(JdbcStatementCache cache) {
        return cache.stateByStatement;
    }
    
    /** Decoded text fragments used in log messages and cache names */
    private static final String[] strings;
    static {
    	String[] tmp1 = new String[25];
	    tmp1[0]=decode(prepare(""));
	    tmp1[1]=decode(prepare(""));
	    tmp1[2]=decode(prepare(""));
	    tmp1[3]=decode(prepare(""));
	    tmp1[4]=decode(prepare(""));
	    tmp1[5]=decode(prepare(""));
	    tmp1[6]=decode(prepare(""));
	    tmp1[7]=decode(prepare(""));
	    tmp1[8]=decode(prepare(""));
	    tmp1[9]=decode(prepare(""));
	    tmp1[10]=decode(prepare(""));
	    tmp1[11]=decode(prepare(""));
	    tmp1[12]=decode(prepare(""));
	    tmp1[13]=decode(prepare(""));
	    tmp1[14]=decode(prepare(""));
	    tmp1[15]=decode(prepare(""));
	    tmp1[16]=decode(prepare(""));
	    tmp1[17]=decode(prepare(""));
	    tmp1[18]=decode(prepare(""));
	    tmp1[19]=decode(prepare(""));
	    tmp1[20]=decode(prepare(""));
	    tmp1[21]=decode(prepare(""));
	    tmp1[22]=decode(prepare(""));
	    tmp1[23]=decode(prepare(""));
	    tmp1[24]=decode(prepare(""));

	    strings = tmp1;
    }

    /** Applies the extra mask used for strings shorter than two characters */
    private static char[] prepare(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1 ) {
            chars[0] ^= 89;
        }
        return chars;
    }

    /** Removes the XOR mask from the characters */
    private static String decode(char[] chars) {
    	for (int i = 0, l = chars.length; i < l; i++) {
        	char key;
        	switch (i % 5) {
            	case 0: key = '<';  break;
				case 1: key = 'z';  break;
				case 2: key = '/';  break;
				case 3: key = '^';  break;
	            default: key = 'Y'; break;
	        }
	        chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
