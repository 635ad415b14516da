/*
 * Intercepts tracked calls on plain objects and resolves an activity name for them, either at
 * method entry or at method exit depending on whether the transaction definition wants the return
 * value. A resolved name is reported to the transaction monitor, and correlation is then applied
 * with the parent definition. The begin hook returns either null or a FlagEncoder value; the end
 * hook sends a non-null first argument to the base class and, otherwise, names the activity from
 * the return value if the definition asks for it. All text, including the logger category, NAME
 * and DESCRIPTION, comes from the decodeString and stringToChars helpers at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoEntryPointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoTransactionInterceptor
        extends BaseInterceptor {

    private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));

    public static final String NAME = decodeString(stringToChars(""));
    public static final String DESCRIPTION = decodeString(stringToChars(""));

    private final TransactionDiscovery discovery;

    /**
     * Uses the process-wide AgentContext singleton.
     */
    public PojoTransactionInterceptor() {
        this(AgentContext.getInstance());
    }

    /**
     * One detector is built per interceptor and handed out unchanged by getTransactionDiscovery.
     */
    public PojoTransactionInterceptor(AgentContext agentContext) {
        discovery = new PojoEntryPointDetector(agentContext);
    }

    @Override
    public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] params,
                                       int transactionDefinitionIndex) {
        // Calls made on the agent's own threads return at once and are never named or tracked.
        if (CustomActivityHelper.isInAgentThread()) {
            return null;
        }
        boolean debugEnabled = logger.isDebugEnabled();
        // td is dereferenced without a check, so the slot index must always resolve to a
        // definition.
        TransactionDefinition td = CustomActivityHelper.findDataGathererForSlot(transactionDefinitionIndex);
        // At entry there is no throwable or return value yet, so the filters get null for both.
        if (!CustomActivityHelper.passesActivityFilters(td.getActivityScope(), object, className, methodName, params, null, null)) {
            if (debugEnabled) {
                logger.debug(strings[0]);
            }
            return null;
        }
        // Both stay at these defaults unless the name is resolved here at entry.
        boolean correlationComplete = false;
        Object obj = null;
        boolean completeAtEnd;
        // When the return value is needed, naming waits for onMethodEndTracked and this hook
        // returns null.
        if (!td.getCollectReturn()) {
            // True only when a non-null name that doesn't match the marker was reported to the
            // monitor.
            completeAtEnd =  recordActivityName(td, object, className, methodName, params, null, null, transactionDefinitionIndex);
            TransactionDefinition parent = td.getParent();
            // Correlation runs whether or not a name was found; completeAtEnd tells it which case
            // applies.
            correlationComplete = CorrelationUtils.applyCorrelation(completeAtEnd, td, parent, AgentContext.getInstance());
            // The base class starts its own tracking only when overrides are excluded and a name
            // was reported, and its result becomes obj.
            if (td.getExcludeOverrides() && completeAtEnd) {
                obj = super.onMethodBeginTracked(object, className, methodName, params, transactionDefinitionIndex);
                if (logger.isDebugEnabled()) {
                    TransactionContext2 ti = TransactionMonitorService4.getMonitor().getCurrentTransaction();
                    if (ti != null && ti.isActive()) {
                        logger.debug(strings[2] + ti);
                    }
                }
            }
            // Packs obj and the correlation result into one value; obj is still null whenever the
            // base class wasn't called.
            return FlagEncoder.encodeFlag(obj, correlationComplete);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object object, Object instrumentedObject, String className,
                                   String methodName, Object[] params,
                                   Throwable throwable, Object returnValue, int transactionDefinitionIndex) {
        if (CustomActivityHelper.isInAgentThread()) {
            return;
        }
        boolean debugEnabled = logger.isDebugEnabled();

        TransactionDefinition td = CustomActivityHelper.findDataGathererForSlot(transactionDefinitionIndex);
       // Unlike begin, the filters here see the instrumented object together with the real
       // throwable and return value.
       if (!CustomActivityHelper.passesActivityFilters(td.getActivityScope(), instrumentedObject, className, methodName, params, throwable, returnValue)) {
            if (debugEnabled) {
                logger.debug(strings[0]);
            }
            return;
        }
        TransactionMonitor tm = TransactionMonitorService4.getMonitor();

        // A non-null first argument means the base class handles the end of this call.
        if (null != object) {
            TransactionContext2 ti = tm.getCurrentTransaction();
            if (ti != null && ti.isActive() && logger.isDebugEnabled()) {
                logger.debug(strings[1] + ti);
            }
            super.onMethodEndTracked(object, instrumentedObject, className, methodName, params, throwable,
                returnValue, transactionDefinitionIndex);
        } else {
            // With a null first argument and no return-value collection there is nothing left to
            // do, because naming already happened at entry; the correlation result on this path is
            // discarded.
            if (td.getCollectReturn()) {
                boolean nameFound = recordActivityName(td, instrumentedObject, className, methodName, params, throwable,
                        returnValue, transactionDefinitionIndex);
                TransactionDefinition parent = td.getParent();
                CorrelationUtils.applyCorrelation(nameFound, td, parent, AgentContext.getInstance());
            }
        }
    }

    /**
     * Returns true only when the name was reported; a null name or one that matches the marker
     * gives false and reports nothing.
     */
    private boolean recordActivityName(TransactionDefinition td, Object object, String className, String methodName, Object[] params, Throwable throwable, Object returnValue, int transactionDefinitionIndex) {
        Object activityName = CustomActivityHelper.invokeAndResolve(td, object, className, methodName, params, throwable,
                    returnValue, logger);

        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + activityName);
        }

        // Both casts assume the resolved value is a String; any other type throws
        // ClassCastException here.
        if ((null == activityName) || CustomActivityHelper.matchesMarker((String) activityName, logger)) {
            return false;
        }

        TransactionMonitorService4.getMonitor().reportActivity((String) activityName, transactionDefinitionIndex, this);
        return true;
    }

    @Override
    protected TransactionDiscovery getTransactionDiscovery() {
        return discovery;
    }

    /**
     * The id comes from the shared registry, not from this instance.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getPojoInterceptorId();
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    // XOR-decodes an obfuscated string constant with a five-key cycle
    private static String decodeString(char[] chars) {
        int len;
        char[] deChars = chars;
        // Keys cycle by position modulo 5: 11, 106, 30, 40, 110, so position 7 uses 30; the
        // caller's array is rewritten in place.
        for (int sId = 0; (len = deChars.length) > sId; sId++) {
            deChars[sId] ^= (sId % 5 == 0) ?
                    (char)(11) :
                    (sId % 5 == 1) ?
                            (char)(106) :
                            (sId % 5 == 2) ?
                                    (char)(30) :
                                    (sId % 5 == 3) ?
                                            (char)(40) :
                                            (char)(110);
        }
        return new String(deChars).intern();
    }

    /**
     * A one-character input is first XORed with 'n', so position 0 then receives both 'n' and, in
     * decodeString, 11.
     */
    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'n';
        }
        return chars;
    }

    /**
     * Declared last, but read only from instance methods, which cannot run before class
     * initialization has filled all four slots.
     */
    private static final String[] strings = {
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars(""))
    };

}
