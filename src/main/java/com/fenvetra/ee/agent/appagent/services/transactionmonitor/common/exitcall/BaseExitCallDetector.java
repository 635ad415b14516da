package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parent class for exit call detectors.
 * <p>
 * An exit point uses exit point properties ({@link ExitPointProperty}) to extract the details
 * identifying the tier involved in an exit call.
 * </p>
 */

public abstract class BaseExitCallDetector implements ExitCallResult{

    /**
     * Marker stored in place of a null property value.
     */
    public static final String NULL_MARKER;
    /**
     * Detector config used until {@link #configure(List, boolean)} is called.
     */
    public static final ExitCallConfig2 DEFAULT_CONFIG;

    private static final String EMPTY_STRING = "";

    protected final static Logger logger;

    protected volatile ExitCallConfig2 config = DEFAULT_CONFIG;

    // configuration info
    private final BackendDiscoveryRule exitPointDefinition;

    private static ExitCallRegistry cache;

    //contextual info
    private final AgentContext context;

    protected String[] cachedValues = null;

    private static final String[] strings;

    static {
        String[] values = new String[47];
        NULL_MARKER = xorDecode(toXorChars(""));
        values[0] = xorDecode(toXorChars(""));
        values[1] = xorDecode(toXorChars(""));
        values[2] = xorDecode(toXorChars(""));
        values[3] = xorDecode(toXorChars(""));
        values[4] = xorDecode(toXorChars(""));
        values[5] = xorDecode(toXorChars(""));
        values[6] = xorDecode(toXorChars(""));
        values[7] = xorDecode(toXorChars(""));
        values[8] = xorDecode(toXorChars(""));
        values[9] = xorDecode(toXorChars(""));
        values[10] = xorDecode(toXorChars(""));
        values[11] = xorDecode(toXorChars(""));
        values[12] = xorDecode(toXorChars(""));
        values[13] = xorDecode(toXorChars(""));
        values[14] = xorDecode(toXorChars(""));
        values[15] = xorDecode(toXorChars(""));
        values[16] = xorDecode(toXorChars(""));
        values[17] = xorDecode(toXorChars(""));
        values[18] = xorDecode(toXorChars(""));
        values[19] = xorDecode(toXorChars(""));
        values[20] = xorDecode(toXorChars(""));
        values[21] = xorDecode(toXorChars(""));
        values[22] = xorDecode(toXorChars(""));
        values[23] = xorDecode(toXorChars(""));
        values[24] = xorDecode(toXorChars(""));
        values[25] = xorDecode(toXorChars(""));
        values[26] = xorDecode(toXorChars(""));
        values[27] = xorDecode(toXorChars(""));
        values[28] = xorDecode(toXorChars(""));
        values[29] = xorDecode(toXorChars(""));
        values[30] = xorDecode(toXorChars(""));
        values[31] = xorDecode(toXorChars(""));
        values[32] = xorDecode(toXorChars(""));
        values[33] = xorDecode(toXorChars(""));
        values[34] = xorDecode(toXorChars(""));
        values[35] = xorDecode(toXorChars(""));
        values[36] = xorDecode(toXorChars(""));
        values[37] = xorDecode(toXorChars(""));
        values[38] = xorDecode(toXorChars(""));
        values[39] = xorDecode(toXorChars(""));
        values[40] = xorDecode(toXorChars(""));
        values[41] = xorDecode(toXorChars(""));
        values[42] = xorDecode(toXorChars(""));
        values[43] = xorDecode(toXorChars(""));
        values[44] = xorDecode(toXorChars(""));
        values[45] = xorDecode(toXorChars(""));
        values[46] = xorDecode(toXorChars(""));
        strings = values;
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        DEFAULT_CONFIG = new ExitCallConfig2();
    }

    /**
     * Name under which the values resolved by this detector are cached.
     * @return cache name, or null if this detector does not cache its values
     */
    public String getCacheName() {
        return null;
    }

    /**
     * Creates a detector without a specific exit point definition.
     */
    protected BaseExitCallDetector() {
        this(TransactionMonitorService4.getAgentContext(), null);
    }

    /**
     * Constructor for creating exit point detectors for a given backend detection rule
     * @param exitPointDefinition
     */
    protected BaseExitCallDetector(BackendDiscoveryRule exitPointDefinition) {
        this(TransactionMonitorService4.getAgentContext(), exitPointDefinition);
    }

    /**
     * @param context - AgentContext holding the cached values<br><br>
     * @param exitPointDefinition - Exit point definition associated with this detector. - <br><br>
     */
    public BaseExitCallDetector(AgentContext context, BackendDiscoveryRule exitPointDefinition) {
        this.context = context;
        this.exitPointDefinition = exitPointDefinition;
    }

    public void configure(List<BackendDiscoveryRule> snapshots, boolean isCorrelationEnabled) {
        config = new ExitCallConfig2(isCorrelationEnabled, snapshots, isMatchingDefinition(snapshots, this.exitPointDefinition));
    }

    /**
     * Creates an empty array with size equal to the number of resolvers used by this detector's exit point definition.
     * @return String array with size equal to the number of resolvers of the exit point definition for the current detector.
     */
    public String[] createValueArray() {
        return new String[exitPointDefinition.getResolvers().length];
    }

    /**
     * @return the exitPointDefinition for this detector if any
     */
    protected BackendDiscoveryRule getExitPointDefinition() {
        return exitPointDefinition;
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    public abstract String getOldFashionedCacheKey(TransactionNode snapshot, Object eventSource);

    /**
     * Resolves the backend for the given key, registering a new one if none is cached.
     * @param eventSource
     * @param className
     * @param methodName
     * @param args
     * @param throwable
     * @param returnVal
     * @param snapshotCompletionElement
     * @param key
     */
    public void processExitCall(Object eventSource,
        String className,
        String methodName ,
        Object[] args,
        Throwable throwable,
        Object returnVal,
        final TransactionNode snapshotCompletionElement,
        final String key) {
        if(StringUtils.isNullOrEmpty(key)) {
            return;  //no properties discovered
        }
        final Level logLevel = logger.getEffectiveLevel();
        boolean isDebugEnabled = Level.DEBUG.isGreaterOrEqual(logLevel);
        boolean isTraceEnabled = Level.TRACE.isGreaterOrEqual(logLevel);

        ExitCallRegistry cache = getCache();

        //check the cache if the key exists
        if(isTraceEnabled) logger.trace( strings[ 32 ] + key );
        try {
            ExitPointDescriptor cacheEntry = cache.getBackendByName( key );
            if(isTraceEnabled) logger.trace( strings[ 24 ] + cacheEntry + "" );
            if(cacheEntry!=null){
                if(logger.isDebugEnabled()) logger.debug( strings[ 34 ] + key + strings[ 23 ] + cacheEntry );
                snapshotCompletionElement.setWeightFrom( cacheEntry );
                snapshotCompletionElement.setName(cacheEntry.getName());
                snapshotCompletionElement.setQualified(cacheEntry.isEnabled());
                return;
            }
            // check the secondary cache
            ExitPointDescriptor oldCacheEntry = cache.getSecondaryBackend(key);
            if(isTraceEnabled) logger.trace( strings[ 29 ] + oldCacheEntry + "" );
            if(oldCacheEntry!=null){
                snapshotCompletionElement.setWeightFrom( oldCacheEntry );
                snapshotCompletionElement.setDetail(oldCacheEntry.getKeyString());
                return;
            }

            // neither cache has an entry, so create the identifier, register it and set it in the cache
            Map<String,String> identifiers = resolveProperties( eventSource, className, methodName, args, throwable, returnVal, snapshotCompletionElement );

            Map<String,String> extraIdentifiers = resolveExtraProperties( eventSource, className, methodName, args, throwable, returnVal, snapshotCompletionElement );

            if (isDebugEnabled) logger.debug( strings[ 36 ] + identifiers );
            if (identifiers == null) {
                if (logger.isInfoEnabled()) logger.info( strings[ 28 ] );
                if (isDebugEnabled) logger.debug( strings[ 28 ] );
                return;
            }

            String name = generateDisplayName( eventSource, className, methodName, args, throwable, returnVal, snapshotCompletionElement, identifiers, AgentIdentity.getProperties());

            if (isDebugEnabled) logger.debug( strings[ 35 ] + name );


            ExitCallInfo info = new ExitCallInfo( getExitPointType(), identifiers , extraIdentifiers);
            info.setDisplayName( name );
            info.setExitPointSubtype( getExitPointSubtype() );

            ExitPointDescriptor resolvedEntry = cache.getBackend(info);

            if (resolvedEntry!=null && resolvedEntry.getName() !=null ) {
                logger.info( strings[ 26 ] + key + strings[ 33 ] +resolvedEntry.getName());
                cache.putBackendByName( key,  resolvedEntry);
                snapshotCompletionElement.setWeightFrom(resolvedEntry);
                snapshotCompletionElement.setName(resolvedEntry.getName());
                snapshotCompletionElement.setQualified(resolvedEntry.isEnabled());
                return;
            };
            resolvedEntry = cache.findResolvedBackend( info );
            if(resolvedEntry !=null && resolvedEntry.getKey()!=null ) {
                logger.info( strings[ 27 ] + key + strings[ 31 ] + resolvedEntry);
                cache.putSecondaryBackend( key,  resolvedEntry );
                snapshotCompletionElement.setWeightFrom(resolvedEntry);
                snapshotCompletionElement.setDetail(resolvedEntry.getKeyString());
                return;
            };
            // No luck, go forth and register
            if (isDebugEnabled) logger.debug( strings[ 25 ]+info+"");
            snapshotCompletionElement.setExitCallInfo( info );

            cache.assignOverflowBackend(info,key);

        } catch( Throwable t ) {
            logger.warn( strings[ 30 ], t );
        }
    }

    /**
     *
     * @return the loaded global cache
     */
    public static ExitCallRegistry getCache(){
        if(cache== null){
            cache= TransactionMonitorService4.getAgentContext().getBusinessTransactionRegistry().getExitCallRegistry();
        }
        return cache;
    }

    /**
     * Sets the current exit call cache
     * @param value
     */
    public static void setCache(ExitCallRegistry value){
        cache = value;
    }

    /**
     * Generates the map of identifying properties to be used with {@link #generateDisplayName}.
     * @param eventSource
     * @param className
     * @param methodName
     * @param providerArgs
     * @param throwable
     * @param returnValue
     * @param context
     * @return
     */

    private Map<String, String> resolveProperties(Object eventSource, String
        className, String methodName, Object[] providerArgs, Throwable throwable, Object returnValue, TransactionNode context) throws Exception {
        if(config.getBackendRules()!=null) {
            if(config.usesDefaultDefinition()){
                return generateIdentifyingProperties( eventSource, className, methodName, providerArgs, throwable, returnValue, context );
            } else {
                String[] runtimeValues = createValueArray();

                return collectProperties(runtimeValues, context.getSnapshot(), context, eventSource);
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug(BaseExitCallDetector.strings[ 22 ] );
        }
        return generateIdentifyingProperties( eventSource, className, methodName, providerArgs, throwable, returnValue, context );

    }

    public boolean shouldCache() {
        return true;
    }

    /**
     * Generates a display name to represent the exit point being resolved.
     * @param eventSource source of the event for which display name is being detected.
     * @param className name of the class which generated the event.
     * @param methodName name of the method which generated the event.
     * @param providerArgs arguments of the invocation.
     * @param throwable exception thrown by the invocation, if any
     * @param returnValue value returned by the invocation
     * @param context current transaction node handling the exit call for which the display name is being generated.
     * @param identifiers identifying properties generated for the current exit call
     * @param identifiersVisitedByAgent
     * @return a display name to represent the backend discovered based on identifying properties
     */
    protected abstract String generateDisplayName(Object eventSource,
                                                  String className, String methodName, Object[] providerArgs,
                                                  Throwable throwable, Object returnValue,
                                                  TransactionNode
        context, Map<String, String> identifiers, Map<String, String> identifiersVisitedByAgent);

    /**
     * Subclasses override to specify the type of exit point being detected.
     * @return Generic specification of type type of exit point represented by this detector
     */
    protected abstract TransactionExitPointType getExitPointType();

    protected String getExitPointSubtype() {
        return EnumUtil.toName(getExitPointType(),  BaseExitCallDetector.this.getExitPointType());
    }

    /**
     * Specific detectors should implement this to generate the map of identifying properties.
     * @param inst
     * @param className
     * @param methodName
     * @param parameters
     * @param throwable
     * @param returnValue
     * @param context
     * @return map of property values used to identify this exit point
     */

    protected abstract Map<String, String> generateIdentifyingProperties(Object inst,
                                                                         String className, String methodName,
                                                                         Object[] parameters, Throwable throwable, Object returnValue,
                                                                         TransactionNode context) throws Exception;


    /**
     * Generate extra properties describing the exit call; they are not used to identify it.
     * <p>
     * Backend detectors can override as required.
     * </p>
     * @param eventSource
     * @param className
     * @param methodName
     * @param providerArgs
     * @param throwable
     * @param returnValue
     * @param context
     * @return
     */
    protected Map<String,String> resolveExtraProperties(Object eventSource, String className, String methodName, Object[] providerArgs, Throwable
        throwable, Object returnValue, TransactionNode context)
        throws Exception {
        return null;
    }

    /**
     * Subclasses should implement this to extract the value for given property based on runtime details.
     *
     * @param property exit point property to be resolved
     * @param tniar the transaction node of the exit call
     * @param stackElement
     * @return
     */
    public abstract String getRuntimeValue(ExitPointProperty property, TransactionNode tniar,
                                           Object stackElement
        );

    public String evaluateRuntimeValue(ExitPointProperty resolver,
                                            TransactionNode context, Object stackElement
    ) {
        return getRuntimeValue(resolver, context, stackElement);
    }

    /**
     * @param source
     * @param className
     * @param methodName
     * @param args
     * @param throwable
     * @param returnValue
     * @param tss
     * @param tniar
     */
    public void handleExitCall(Object source,
        String className,
        String methodName,
        Object[] args,
        final Throwable throwable,
        final Object returnValue,
        TransactionSnapshotContext tss,
        TransactionNode tniar) {
        String key=null;
        // check if current detector has a fixed key.
        if(config.usesDefaultDefinition() && !config.getBackendRules().isEmpty()) {
            key = getOldFashionedCacheKey(tniar, source);
            tniar.setSnapshot(config.getBackendRules().get(0));
        } else {
            final String[] values = createValueArray();

            BackendDiscoveryRule exitPoint = selectExitPoint(config.getBackendRules(), values, tniar, source);

            if (exitPoint == null) {
                if (logger.isDebugEnabled())
                    logger.debug( strings[ 21 ] + StringUtils.arrayToString(values)
                        + strings[ 17 ]
                        + ClassNameUtil.getShortName(getClass()));
                return;	// no exit point found
            }
            if (logger.isDebugEnabled()) {
                logger.debug(  strings[ 20 ] + exitPoint.getName() + strings[ 16 ]+ StringUtils.arrayToString(values)
                    + strings[ 17 ]
                    + ClassNameUtil.getShortName(getClass()));
            }
            //lets build the key ourselves..

            key = buildKey( exitPoint, values, tniar, source );
        }
        if(key !=null) {
            processExitCall(source, className, methodName, args, throwable, returnValue, tniar, key);
            if(!AgentFlags.alternateFlow) {
                return;
            }
        }
        if(logger.isTraceEnabled()) logger.trace(strings[18]
            + tniar + strings[19] + MethodExecutionEnvironment.toString(
            source,
            className, methodName, args));
    }

    protected String[] getValues(String key) {
        if( context != null ) {
            return (String[])context.getCacheStore().getValueMap().get( key );
        } else {
            return null;
        }
    }

    protected void putValues(String key, String[] values) {
        if( context != null ) {
            context.getCacheStore().getValueMap().put( key, values );
        }
    }
    protected void initCachedValues() {
        // set cache info
        String cacheID = (String)getCacheName();
        if( cacheID==null || cacheID.length()==0 ) {
            return;
        }
        cachedValues = getValues( cacheID );
        if( cachedValues == null ) {
            cachedValues = createValueArray();
            putValues( cacheID, cachedValues );
        }
    }

    protected String setCachedValue( int valueIndex, String value ) {
        cachedValues[valueIndex] = (value==null)?NULL_MARKER:value;
        // cache values here
        putValues( getCacheName(), cachedValues );
        return cachedValues[valueIndex];
    }

    public String buildKey( BackendDiscoveryRule exitPoint, String[] values, TransactionNode tniar, Object stackElement ) {

        if( exitPoint== null) {
            return null;
        }

        tniar.setEnabled(exitPoint.isCorrelationEnabled());

        StringBuffer returnVal = new StringBuffer();

        boolean prefixValueSet = true;
        if(exitPoint.isHighPriority()){
            // include name as prefix for the key
            returnVal.append( exitPoint.getName());
            prefixValueSet=false;
        }

        ExitPointProperty[] resolvers = exitPoint.getResolvers();

        boolean done=false;
        for (int z=0;z < resolvers.length && !done;z++) {
            // a single pass when the alternate flow is on
            done = AgentFlags.alternateFlow;
            ExitPointProperty backendProperty = resolvers[z];
            if (backendProperty==null || !backendProperty.isIdentifying()) {
                // only use identifying properties for both key and the identifiers set.
                continue;
            }
            if( values[z] == null  ) {
                try {
                    values[z] = getRuntimeValue(backendProperty, tniar, stackElement);

                } catch(Exception e) {
                    logger.warn(strings[ 42 ] + backendProperty.getName(), e);
                    values[z]= null;
                }
            }

            if(values[z] == null || values[z] == NULL_MARKER) {
                continue;
            }
            if( prefixValueSet ) {
                prefixValueSet = false;
                returnVal.append( backendProperty.formatValue( values[z] ) );
                if(AgentFlags.alternateFlow) {
                    returnVal.append( backendProperty.getSeparator());
                    returnVal.append( backendProperty.formatValue( values[z] ) );
                }
            } else {
                returnVal.append( backendProperty.getSeparator());
                returnVal.append( backendProperty.formatValue( values[z] ) );
            }
        }
        return returnVal.toString();
    }
    /**
     * Selects the first configured backend that the current exit call matches and sets it on the transaction node.
     *
     * @param backendSnapshots
     * @param values
     * @param tniar
     * @param stackElement
     * @return the selected backend, or null if none matches
     */

    protected BackendDiscoveryRule selectExitPoint(List<BackendDiscoveryRule> backendSnapshots, String[] values, TransactionNode tniar, Object stackElement) {

        BackendDiscoveryRule bdr=null;

        if(backendSnapshots==null) {
            logger.warn( strings[ 37 ]);
            return null;
        }

        for (BackendDiscoveryRule bd : backendSnapshots) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[40] + bd.toString());
            }

            // a backend without match conditions is taken as is
            if(!bd.isConditionMatched() || (bd.isConditionMatched() && matchesDefinition(values, bd, tniar, stackElement))) {
                bdr = bd;
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[ 39 ]
                        + bd.getName() + strings[ 38 ] +
                        EnumUtil.toName(getExitPointType(),  BaseExitCallDetector.this.getExitPointType()));
                }
                tniar.setSnapshot(bd);
                break; //first match
            }
        }
        return bdr;
    }

    /**
     * Match the supplied runtime generated or configured values with the supplied definition
     * @param values
     * @param exitPoint
     * @param tniar tniar of the stack element being resolved if any
     * @param stackElement current stack element being resolved for the given call
     * @return
     */
     boolean matchesDefinition(String[] values, BackendDiscoveryRule exitPoint, TransactionNode tniar,
                              Object stackElement) {
        boolean done=false;
        boolean enabled=true;
        boolean aResolverHasBeenUsed =false;
        StringMatch[] matches = exitPoint.getMatches();		//identifying properties
        ExitPointProperty[] backendProperties = exitPoint.getResolvers();
        for (int z=0;z<exitPoint.getMatches().length && !done;z++) {
            if (matches[z] != null || AgentFlags.alternateFlow) {
                if( values[z] == null  ) {
                    try {
                        if( backendProperties[z] != null ) {
                            values[z] = getRuntimeValue(
                                backendProperties[z], tniar,
                                stackElement);
                        }
                        if( backendProperties[z] == null || AgentFlags.alternateFlow ) {
                            if(logger.isTraceEnabled()) logger.trace( strings[ 1 ] );
                            values[z] = null;
                        }
                    } catch(Exception e) {
                        logger.warn(BaseExitCallDetector.strings[0] + (backendProperties[z]).getName());
                        values[z]= null;
                    }
                }

                if(values[z] != null && values[z] != NULL_MARKER) {
                    enabled = enabled && matches[z].matchString(values[z]);
                    if (!aResolverHasBeenUsed && enabled) {
                        aResolverHasBeenUsed = true;
                    }
                    if (!enabled && !AgentFlags.alternateFlow) {
                        done=true;	// quick bail on the first mismatch
                    }
                }
            }
            if (AgentFlags.alternateFlow) {
                done=true;
            }
        }
        if(!aResolverHasBeenUsed) {
            enabled = false;
        }
        return enabled;
    }

    /**
     *
     * @param dst
     * @param ead
     * @param tniar
     * @param stackElement
     * @return
     */
    public Map<String,String> collectProperties(String[] dst, BackendDiscoveryRule ead, TransactionNode tniar, Object stackElement ) {
        Map<String,String>  identifiers = new HashMap<String, String>();
        if(ead== null ) {
            return identifiers;
        }

        boolean done=false;
        ExitPointProperty[] backendProperties = ead.getResolvers();
        for (int z=0;z<backendProperties.length && !done ;z++) {
            // a single pass when the alternate flow is on
            done = AgentFlags.alternateFlow;
            ExitPointProperty backendProperty = backendProperties[z];
            if (backendProperty==null || !backendProperty.isIdentifying()) {
                // only use identifying properties for both key and the identifiers set.
                continue;
            }
            String raw = null;
            if( dst[z] == null  ) {
                try {
                    raw =  evaluateRuntimeValue(backendProperty, tniar, stackElement);
                    if(logger.isDebugEnabled()) logger.debug(BaseExitCallDetector.strings[15] + backendProperty.getName() + BaseExitCallDetector.strings[8]+ raw);
                } catch(Exception e) {
                    logger.warn(BaseExitCallDetector.strings[13] + backendProperty.getName() +BaseExitCallDetector.strings[14] + ead.getName() + BaseExitCallDetector.strings[11], e);
                    dst[z]= null;
                }
            }
            if(raw == NULL_MARKER) {
                continue;
            }
            if(raw!=null) {
                try {
                    dst[z] = backendProperty.formatValue(raw);
                    if(logger.isDebugEnabled()) logger.debug(BaseExitCallDetector.strings[12] + backendProperty.getName() + BaseExitCallDetector.strings[3]+ dst[z]);
                } catch(Exception e) {
                    logger.warn(BaseExitCallDetector.strings[9] + backendProperty.getName() +BaseExitCallDetector.strings[14] + ead.getName() + BaseExitCallDetector.strings[11], e);
                    dst[z]= null;
                }
            }
            if(dst[z] == NULL_MARKER || dst[z] == null) {
                continue;
            }
            if(backendProperty.getName().equals(BaseExitCallDetector.strings[5])) {
                identifiers.put(ead.getIdentityValues()[z], StringUtils.truncate(dst[z],100));
                if(!AgentFlags.alternateFlow) continue;
            } if(backendProperty.getName().equals(BaseExitCallDetector.strings[4]) || backendProperty.getName().equals(BaseExitCallDetector.strings[7])) {
                identifiers.put(ead.getIdentityValues()[z], StringUtils.truncate(dst[z],50));
                if(AgentFlags.alternateFlow){
                    identifiers.put(ead.getIdentityValues()[z], dst[z]);
                }
            }else {
                identifiers.put(ead.getIdentityValues()[z], dst[z]);
            }
        }
        if (identifiers.isEmpty()) {
            if(logger.isDebugEnabled()) logger.debug(BaseExitCallDetector.strings[6] + ead.getName());
            identifiers.put(BaseExitCallDetector.strings[10], ead.getName());
        }
        return identifiers;
    }


    /**
     * Compares two exit point definitions on their resolvers
     * and returns true if both are equivalent else returns false
     * @param ead1
     * @param ead2
     * @return
     */
    protected static boolean isEquivalent(BackendDiscoveryRule ead1, BackendDiscoveryRule ead2) {
        ExitPointProperty[] backendProperties;
        ExitPointProperty[] liveProperties;
        boolean isEquivalent = true;
        if(ead2 == null) {
            if(logger.isTraceEnabled()) logger.trace( BaseExitCallDetector.strings[45]);
            isEquivalent =  false;
        } else if(ead1.isHighPriority()) {
            // treat it as not equivalent always
            isEquivalent =  false;
        } else {
            backendProperties = ead1.getResolvers();
            liveProperties = ead2.getResolvers();
            if(liveProperties == null) {
                if(logger.isTraceEnabled()) logger.trace(BaseExitCallDetector.strings[43] + ead2.getName());
                isEquivalent =  false;
            } else if(liveProperties.length != backendProperties.length) {
                isEquivalent =  false;
            } else {
                //both exit points have the same number of resolvers
                boolean done= false;		// stop checking
                for (int z=0;z<liveProperties.length && !done;z++) {
                    if (liveProperties[z]!=null || backendProperties[z]!=null || AgentFlags.alternateFlow) {
                        if (liveProperties[z]==null && backendProperties[z]!=null ) {
                            return false;	// short circuit, config changed
                        }
                        if (liveProperties[z]!=null && backendProperties[z]==null ) {
                            return false;	// short circuit, config changed
                        }
                        if (liveProperties[z]!=null) {
                            if (backendProperties[z]==null ) {
                                isEquivalent = false;
                                if(!AgentFlags.alternateFlow) return isEquivalent;
                            }
                            //both resolvers must be of same type, have the same identifying flag
                            //and the same values, otherwise the exit point definitions are different
                            if (
                                !liveProperties[z].getName().equals(backendProperties[z].getName()) ||
                                    (!liveProperties[z].isIdentifying() || !backendProperties[z].isIdentifying()) &&
                                    (liveProperties[z].isIdentifying() || backendProperties[z].isIdentifying()) ||
                                    !hasEqualValues(backendProperties[z], liveProperties[z]) ||
                                    !isSamePropertyValue(backendProperties[z], liveProperties[z]) ||
                                    AgentFlags.alternateFlow) {
                                if(logger.isDebugEnabled()) logger.debug(BaseExitCallDetector.strings[46] + ead2.getName() + BaseExitCallDetector.strings[44]);
                                isEquivalent = false;
                                if(!AgentFlags.alternateFlow) return isEquivalent;
                            }
                        }
                    }
                    if(AgentFlags.alternateFlow) done=true;
                }
            }
        }
        return isEquivalent;
    }

    private static boolean isSamePropertyValue(ExitPointProperty resolver1, ExitPointProperty resolver2) {
        if((resolver1.getValues()!=null && resolver1.getValues().length!= 0) || (resolver2.getValues() != null && resolver2.getValues().length!= 0))
            return com.fenvetra.ee.util.collections.CollectionUtil.areEqual(resolver1.getValueList(), resolver2.getValueList());
        return true;
    }

    private static boolean hasEqualValues(ExitPointProperty resolver1, ExitPointProperty resolver2) {
        return com.fenvetra.ee.util.collections.CollectionUtil.areEqual(resolver1.getValueList(), resolver2.getValueList());
    }

    /**
     * Method compares the given backend configuration of the current detector instance with the live backends' details.
     * @param liveBackends list of live backend configurations
     * @param generated definition of the current detector instance.
     * @return
     */
    public static boolean isMatchingDefinition(List<? extends BackendDiscoveryRule> liveBackends, BackendDiscoveryRule generated) {
        if(liveBackends==null || liveBackends.isEmpty()) {
            if(logger.isTraceEnabled()) logger.trace(strings[2]);
            return false;
        } else if(liveBackends.size() >1 ) {
            // can't compare multiple exit points for equivalance
            return false;
        } else {
            //get the first one from the list
            BackendDiscoveryRule ead = liveBackends.get(0);
            return isEquivalent(ead, generated);
        }
    }


    /**
     * Generates a name to be displayed for a backend from its identifying properties.
     * @param dst property keys in display order
     * @param separators separators preceding each value, may be null
     * @param identifiers
     * @param ead exit point
     * @return
     */
    public String buildDisplayName(String[] dst, String[] separators, Map<String, String> identifiers, BackendDiscoveryRule ead) {

        StringBuffer returnVal = new StringBuffer();
        boolean prefixValueSet = true;
        if (ead.isHighPriority()) {
            prefixValueSet = false;
            // add the name of the current exit point
            if (logger.isDebugEnabled()) logger.debug(strings[41] + ead.getName());

            returnVal.append(ead.getName());
        }
        boolean done = false;
        for( int i = 0; i< dst.length && !done; i++) {
            // a single pass when the alternate flow is on
            done = AgentFlags.alternateFlow;
            if(dst[i].equals(strings[ 10 ]) && !AgentFlags.alternateFlow) {
                continue;
            }

            String value = identifiers.get(dst[i]);

            if( value == null ||  value == NULL_MARKER) {
                continue;
            }

            if( prefixValueSet ) {
                returnVal.append( value );
                prefixValueSet = false;
                if(!AgentFlags.alternateFlow)continue;
            }
            if (separators == null || separators[i] == null) {
                // add default separator
                returnVal.append(getSeparator());
            }else {
                returnVal.append( separators[i] );
                if(AgentFlags.alternateFlow){
                    returnVal.append(getSeparator());
                }
            }
            returnVal.append( value );
        }

        // if nothing was appended, fall back to the exit point name
        if( returnVal.length() == 0 ) {
            returnVal.append( ead.getName() );
        }
        return returnVal.toString();
    }

    protected String getSeparator() {
        return EMPTY_STRING;
    }

private static char[] toXorChars( final String str )
{
	final char[] strCharArray = str.toCharArray();
	if(strCharArray.length == 1 )
	{
		strCharArray[0] ^= 7;
	}
	return strCharArray;
}
	private static String xorDecode( final char[] _array )
		{
        final int arrayLength = _array.length;
        char[] array = _array;
        final int batchSize = 5;

        for ( int index = 0; index < arrayLength; index++ )
            {
            switch ( index % batchSize )
                {
                case 0:
                    array[index] = (char) ( array[index] ^ 0x7e );
                break;
                case 1:
                    array[index] = (char) ( array[index] ^ 0x04 );
                break;
                case 2:
                    array[index] = (char) ( array[index] ^ 0x5c );
                break;
				case 3:
                    array[index] = (char) ( array[index] ^ 0x45 );
                break;
                case 4:
                    array[index] = (char) ( array[index] ^ 0x7 );
                break;
                }
            }
        String stringValue = new String ( array );
        stringValue= stringValue.intern();

        return stringValue;
        }
}
