/*
 * Interceptor for a MongoDB command-failure callback that records the failure as an error event
 * and hands back the exit call the command left on the snapshot context. When the tracked method
 * ends, extractThrowable reads a Throwable field from the single event argument by reflection. A
 * non-null result goes to the thread's error collector before the base class's end handling runs.
 * createState returns the MongoDBExitCall stored as the snapshot context's call graph and clears
 * that slot, and reportSnapshot copies the call's BSON text into the snapshot detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActiveExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MongoDBCommandFailedListener extends AbstractMongoDBExitCall
{
    /**
     * Set in the static block below; every logging path here needs class initialization to have
     * finished first.
     */
    private static Logger logger;

    @Override
    public void onMethodEndTracked(Object contextOfExecution, Object returnValueOfExecution,
                                   String invokedClass, String invokedMethod, Object[] params,
                                   Throwable exceptionThrown, Object rawInstrumentationContext,
                                   int correlationId)
    {
        // Report the failed command's throwable as an error event on the current context
        Throwable errorEventThrowable = extractThrowable(params);
        TransactionThreadState context = TransactionMonitorServices.getThreadState();
        // A missing throwable adds no error, but the base end handling below still runs either
        // way.
        if (errorEventThrowable != null) {
            context.getErrorCollector().addError(ErrorEventFactory.create(errorEventThrowable, null));
        }

        super.onMethodEndTracked(contextOfExecution, returnValueOfExecution, invokedClass, invokedMethod, params, exceptionThrown, rawInstrumentationContext, correlationId);
    }

    /**
     * Returns null, after a debug log, when params is null, does not hold exactly one element,
     * holds a null event, or the event's field is null or unreadable; for example, two params log
     * the count 2 and give null.
     */
    private Throwable extractThrowable(Object[] params)
    {
        if (params == null) {
            logger.debug(messages[3]);
            return null;
        }

        if (params.length != 1) {
            // The guard avoids building the concatenated message when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug(messages[4] + params.length);

            }
            return null;
        }

        Object event = params[0];

        if (event == null) {
            logger.debug(messages[5]);
            return null;
        }

        Throwable e = null;
        // The value is cast to Throwable, so a field holding another type throws
        // ClassCastException, which this catch does not cover.
        try {
            e = ((Throwable) ReflectionUtil.getFieldValue(event, messages[6]));
        } catch (ReflectionException2 ref) {
            // Exceptions the reflection helper marks as expected are dropped without a log, others
            // are logged at error; either way e stays null and the method returns null.
            if (!ref.isExpected()) {
                logger.error(messages[7], ref);
            }

        }
        if (e == null) {
            logger.debug(messages[2]);
            return null;
        }

        return e;
    }

    /**
     * Returns null, so no node, when the thread has no transaction context; otherwise the call
     * graph must be a MongoDBExitCall, or the cast throws.
     */
    @Override
    protected TransactionNode createState(TransactionThreadState tx, AbstractExitCallInterceptor creatorClass, Object thiz, String invokedClass, String invokedMethod, Object[] params, int correlationId)
    {
        TransactionContext2 txCtx2 = tx.getTransactionContext();

        if (txCtx2 == null) {
            logger.debug(messages[0]);
            return null;
        }

        TransactionSnapshotContext snapshotCtx = txCtx2;
        MongoDBExitCall toe = (MongoDBExitCall) snapshotCtx
                .getCallGraph();

        // Detach the exit call from the snapshot context
        snapshotCtx.setCallGraph((ActiveExitCall) null);

        // Because the slot was just cleared, a second call on the same context finds no call graph
        // and returns null.
        return toe;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    private static final String name =
            decodeString(stringToChars("") );
    private static final String description =
            decodeString(stringToChars("") );
    /**
     * Ordinal of this interceptor's entry in the registry's Id enum; reordering that enum changes
     * what getInterceptorId returns.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandFailedListenerInterceptor.ordinal();

    /**
     * Indexes 0 to 7 are each used by the methods above, so the array order must match those uses.
     */
    private static final String[] messages = {
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),

    };

    static
    {
        logger = Logger.getLogger(decodeString(stringToChars("")));
    }

    @Override
    protected boolean isSnapshotSupported()
    {
        return true;
    }

    @Override
    protected boolean shouldFinish(TransactionNode toe)
    {
        // Every node is finished; the node is not inspected.
        return true;
    }

    @Override
    protected void reportSnapshot(TransactionNode toe, Object thiz, String className, String methodName, Object[] params, Throwable tobj, Object retVal, SnapshotExitCall snapshot)
    {
        // A node of another type is logged at debug and leaves the snapshot detail unset.
        if (!(toe instanceof MongoDBExitCall)) {
            logger.debug(messages[1]);
            return;
        }
        MongoDBExitCall exitCall = (MongoDBExitCall) toe;
        snapshot.setDetailString(exitCall.getBson());
    }

    /**
     * A one-character string is XORed with 'i' here before decodeString runs, so that character
     * goes through two XOR passes; empty and longer strings pass through unchanged.
     */
    private static char[] stringToChars(String str)
    {
        char[] cArr = str.toCharArray();

        if (cArr.length == 1)
        {
            cArr[0] ^= 'i';
        }

        return cArr;
    }

    /**
     * Decodes in place: each character is XORed with a constant chosen by index modulo 5, so
     * indexes 0 and 5 both use 67, and the result is interned.
     */
    private static String decodeString(char[] cArr)
    {
        int t;
        for (int b = 0, len = cArr.length; len > b; b++)
        {
            switch (b % 5)
            {
                case 0:
                    t = 67;
                    break;
                case 1:
                    t = 125;
                    break;
                case 2:
                    t = 24;
                    break;
                case 3:
                    t = 23;
                    break;
                default:
                    t = 105;
                    break;
            }
            cArr[b] ^= t;
        }
        return new String(cArr).intern();
    }
}
