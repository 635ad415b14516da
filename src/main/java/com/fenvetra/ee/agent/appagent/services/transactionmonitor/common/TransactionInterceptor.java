/*
 * Intercepts instrumented methods tied to a transaction definition slot. When a request record is
 * active, it names the current business transaction from a value resolved out of the intercepted
 * call, registers itself for completion and starts call-stack monitoring. Each definition's
 * getCollectReturn flag picks the hook: false means naming happens on entry, true means on exit,
 * where the thrown exception and tracking state also reach the resolver. Both hooks skip agent
 * threads and calls rejected by the definition's activity filters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionInterceptor extends BaseInterceptor {
    private static final Logger LOGGER3 = Logger.getLogger(xorDecode(toXorChars("")));
    public static final String DESCRIPTION = xorDecode(toXorChars(""));
    public static final String NAME = xorDecode(toXorChars(""));
    private static final String[] MESSAGES = new String[] {xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))};

    /**
     * Returns Boolean.TRUE only when naming succeeded on entry. Agent threads, filtered calls,
     * exit-time definitions and failed naming all return null.
     */
    @Override
    public Object onMethodBeginTracked(Object oObj, String sClassName, String sMethodName, Object[] oParams, int txDefinitionId) {
        if (CustomActivityHelper.isInAgentThread()) {
            return null;
        }
        boolean debugEnabled = LOGGER3.isDebugEnabled();
        // The slot id selects the definition, whose activity scope decides whether this call
        // counts.
        TransactionDefinition definition = CustomActivityHelper.findDataGathererForSlot(txDefinitionId);
        if (!CustomActivityHelper.passesActivityFilters(definition.getActivityScope(), oObj, sClassName, sMethodName, oParams, null, null)) {
            if (debugEnabled) {
                LOGGER3.debug(MESSAGES[0]);
            }
            return null;
        }
        // Short-circuits, so definitions that collect the return value never reach
        // trackTransaction here. They are handled in onMethodEndTracked instead.
        if (!definition.getCollectReturn() && trackTransaction(oObj, sClassName, sMethodName, oParams, null, null, txDefinitionId, definition)) {
            return Boolean.TRUE;
        }
        return null;
    }

    /**
     * thrown and txState are null when this is called from the entry hook.
     */
    private boolean trackTransaction(Object oObj, String sClassName, String sMethodName, Object[] oParams, Throwable thrown, Object txState, int txDefinitionId, TransactionDefinition definition) {
        boolean debugEnabled = LOGGER3.isDebugEnabled();
        TransactionRecord record = AgentContext.getInstance().getCurrentTransactionRecord();

        // A record whose affinity does not match this definition is purged with reason
        // invalidAffinity and released from the request context. The call then proceeds as if no
        // record existed.
        if (record != null && !isSameAffinity(record, txDefinitionId)) {
            ((RequestContextRecord) record).purge(CurrentRequestContext.PurgeReason.invalidAffinity);
            record = null;
            AgentContext.getInstance().getRequestContext().releaseRecord();
        }

        if (record != null) {
            // A non-null result is cast to String below, so the resolver is expected to return a
            // String or null.
            Object btName = CustomActivityHelper.invokeAndResolve(definition, oObj, sClassName, sMethodName, oParams, thrown, txState, LOGGER3);
            if (debugEnabled) {
                LOGGER3.debug(MESSAGES[2] + btName);
            }
            // Naming needs all three: a non-null name, a name that fails the marker check, and a
            // runtime state to receive it. Monitoring is attached only when all three hold.
            if (null != btName && !CustomActivityHelper.matchesMarker((String) btName, LOGGER3)
                    && applyTransactionName((String) btName)) {
                attachSnapshotCallStack();
                return true;
            }
            // With the secondary guard at zero a failed naming returns quietly. A non-zero guard
            // also logs MESSAGES[1].
            if (AgentFlags.secondaryGuard == 0) return false;
        }
        // Reached when there is no usable record, and after failed naming under a non-zero
        // secondary guard.
        LOGGER3.error(MESSAGES[1]);
        return false;
    }

    private boolean applyTransactionName(String name) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext context = AgentContext.getInstance().getRequestContext();
        // Without runtime state the name is not set and false is returned, so
        // attachSnapshotCallStack is skipped.
        if (context.getRuntimeState() == null) {
            return false;
        }
        context.setTransactionName(name);
        return true;
    }

    private void attachSnapshotCallStack() {
        // The runtime state is fetched again here, and a null state makes this method a no-op.
        final TransactionContext2 context = AgentContext.getInstance().getRequestContext().getRuntimeState();
        if (context != null) {
            // The interceptor registers with the completion handler before monitoring starts with
            // its root node key.
            context.getCompletionHandler().register(this);
            AgentContext.getInstance().startMonitoring(context, getRootNodeKey());
        }
    }

    @Override
    public void onMethodEndTracked(Object oCaller, Object oObj, String sClassName, String sMethodName, Object[] oParams, Throwable thrown, Object txState, int txDefinitionId) {
        // Acts only when oCaller is null. Any other value makes the whole call a no-op.
        if (null == oCaller) {

            if (CustomActivityHelper.isInAgentThread()) {
                return;
            }
            boolean debugEnabled = LOGGER3.isDebugEnabled();
            TransactionDefinition definition = CustomActivityHelper.findDataGathererForSlot(txDefinitionId);
            if (!CustomActivityHelper.passesActivityFilters(definition.getActivityScope(), oObj, sClassName, sMethodName, oParams, thrown, txState)) {
                if (debugEnabled) {
                    LOGGER3.debug(MESSAGES[0]);
                }
                return;
            }
            // Only exit-time definitions are tracked here, and the boolean result is discarded.
            if (definition.getCollectReturn()) {
                trackTransaction(oObj, sClassName, sMethodName, oParams, thrown, txState, txDefinitionId, definition);
            }
        }
    }

    /**
     * The id comes from the shared interceptor class registry, not from a field of this class.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionInterceptorId();
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    // Reverses the XOR masking of an embedded string constant.
    private static String xorDecode(char[] chars) {
        int l = chars.length;
        for (int i = 0; i < l; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 'C' : i % 5 == 1 ? 'I' : i % 5 == 2 ? ')' : i % 5 == 3 ? 24 : 'm'));
        }
        return new String(chars).intern();
    }

    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 'm');
        }
        return result;
    }
}
