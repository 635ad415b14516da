/*
 * Intercepts instrumented producer methods to start an exit call that correlates work inside the
 * same process. The begin and end hooks both look up the activity definition for the slot index
 * and hand everything to interceptMethod. interceptMethod skips agent threads and filtered calls,
 * then acts on one side only: on exit when the definition collects the return value, otherwise on
 * entry. It needs a current transaction context, an object not yet correlated and room under the
 * exit-call cap before it starts the exit call, updates transaction info and counters, and
 * attaches the business transaction. Failures in either hook are logged, not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ActivityProducerInProcessCorrelationInterceptor extends AbstractInterceptor {

    private static final Logger logger =
            Logger.getLogger(decode(prepare("")));

    public final static String description =
            decode(prepare(""));
    public final static String interceptorName =
            decode(prepare(""));

    /**
     * Log messages picked by index at each call site; all are decoded once when the class loads.
     */
    private static final String[] TEXT = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    protected Logger getLogger() {
        return logger;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProducerInProcessCorrelationInterceptorId();
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * These three flags make the engine pass parameters to the begin hook, call the end hook and
     * pass it the return value, which interceptMethod needs when it acts on exit.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public int getPriority() {
        return 5000;
    }

    /**
     * Begin hook: uses the invoked object as the target, passes no exception or return value, and
     * sets onEnd to false; it always returns null.
     */
    public Object onMethodBeginTracked(Object invokedObject, String methodName, String signature, Object[] params, int startIndex) {
        try {

            TransactionDefinition dataGatherer = CustomActivityHelper.findDataGathererForSlot(startIndex);

            interceptMethod(dataGatherer, invokedObject, methodName, signature, params, null, null, startIndex, false);

        } catch (Throwable t) {
            getLogger().error(TEXT[0], t);
        }

        return null;
    }

    /**
     * End hook: passes startReturn in place of the invoked object, plus the thrown exception and
     * return value, with onEnd set to true.
     */
    public void onMethodEndTracked(Object invokedObject, Object startReturn, String methodName, String signature, Object[] params, Throwable exception, Object returnValue, int startIndex) {
        try {

            TransactionDefinition dataGatherer = CustomActivityHelper.findDataGathererForSlot(startIndex);

            interceptMethod(dataGatherer, startReturn, methodName, signature, params, exception, returnValue, startIndex, true);

        } catch (Throwable t) {
            getLogger().error(TEXT[10], t);
        }
    }

    protected void interceptMethod(TransactionDefinition activityDefinition, Object returnFromStart, String methodName, String methodSignature,
                                   Object[] params, Throwable thrown, Object returnVal,
                                   int startIndex, boolean onEnd)
            throws ReflectionException2, ClassNotFoundException {

        // The debug flag is read once and reused by every debug branch below.
        boolean isLogDebugEnabled = getLogger().isDebugEnabled();

        // Calls made on agent threads are ignored, so the agent's own activity is not recorded as
        // application exit calls.
        if (CustomActivityHelper.isInAgentThread()) {
            if (isLogDebugEnabled) {
                getLogger().debug(TEXT[4] + methodName + "" + methodSignature);
            }
            return;
        }

        // The filters get null for the exception and return value, so they decide only on the
        // object, method name, signature and parameters.
        boolean shouldCollect = CustomActivityHelper.passesActivityFilters(activityDefinition.getActivityScope(), returnFromStart, methodName, methodSignature, params, null, null);
        if (!shouldCollect) {
            if (isLogDebugEnabled) {
                getLogger().debug(TEXT[6] + methodName + "" + methodSignature);
            }
            return;
        }

        // collect on exit when the return value is collected, otherwise on entry
        if (activityDefinition.getCollectReturn() && onEnd ||
                (activityDefinition.getCollectReturn() == false && onEnd == false)) {

            // attempt to find the transaction context
            AgentContext serviceContext = TransactionMonitorService4.getAgentContext();
            TransactionContext transactionContext = serviceContext.getCurrentTransactionContext();

            // Without a current transaction there is nothing to attach the exit call to; the
            // exception is only created so the debug log shows the call stack.
            if (transactionContext == null) {
                Exception ex = new Exception(TEXT[5]);
                getLogger().debug(TEXT[8], ex);
                return;
            }

            // An object that already has a correlation is skipped, so the same object is not
            // correlated twice.
            if (serviceContext.lookupCorrelation(returnFromStart) != null) {
                getLogger().debug(TEXT[1]);
                return;
            }

            CustomActivityType exitType = activityDefinition.getSecondaryScope();

            // The test is strictly greater: with a maximum of 100, a count of 100 still proceeds
            // and only 101 stops here.
            if (transactionContext.getExitCallCount() > serviceContext.getMaxExitCalls()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(TEXT[3] + serviceContext.getMaxExitCalls());
                }
                return;
            }

            // A definition with a target name records the exit call by name; the method ends there
            // while AgentFlags.branchFlag is 0.
            if (activityDefinition.hasTargetName()) {
                CustomActivityHelper.recordExitCallByName(exitType, transactionContext, returnFromStart, methodName,
                        methodSignature, params, thrown, returnVal, activityDefinition, getLogger());
                if (AgentFlags.branchFlag == 0) {
                    return;
                }
            }

            // startExitCall returns the context that the following snapshot and counter steps work
            // on.
            TransactionContext2 asyncTransactionContext = CustomActivityHelper.startExitCall(exitType, transactionContext, activityDefinition, returnFromStart,
                    methodName, methodSignature, params, thrown, returnVal, getLogger());

            // Transaction info is linked to the new context only when updateSnapshotStatus returns
            // true; the same result also decides the optional ExitStats lookup below.
            boolean recordExitCall = InterceptionGuard.updateSnapshotStatus(transactionContext);
            if (recordExitCall) {
                InterceptionGuard.setTransactionInfo(transactionContext, asyncTransactionContext);
            }

            AverageAsyncProcessingTimeCounter correlationContext = TransactionUtils2.resolveTransaction(transactionContext, asyncTransactionContext,
                    getLogger(), serviceContext.getConfigChannel(), TransactionMonitorService4.trackAsync);

            ExitStats metricHolder = TransactionUtils2.resolveOptionalTransaction(recordExitCall, transactionContext, asyncTransactionContext,
                    getLogger(), TransactionMonitorService4.getAsyncConfigManager());

            // The counter goes up only when the resolved object is the very same instance as the
            // new context's call stats, so a counter resolved from elsewhere is left unchanged.
            if (correlationContext != null) {
                if (correlationContext == asyncTransactionContext.getCallStats()) {

                    if (isLogDebugEnabled) {
                        // The identity hash tells object instances apart in the log without
                        // calling their toString.
                        final int identityHash = System.identityHashCode(returnFromStart);
                        getLogger().debug(TEXT[2] + asyncTransactionContext + TEXT[9]
                                + methodName + "" + identityHash + "");
                    }

                    correlationContext.adjustCounter(1);
                }
            }

            // Same identity rule as above: only the new context's own ExitStats gets its count
            // raised.
            if (metricHolder != null) {
                if (metricHolder == asyncTransactionContext.getExitStats()) {

                    if (isLogDebugEnabled) {
                        final int identityHash = System.identityHashCode(returnFromStart);
                        getLogger().debug(TEXT[7] + asyncTransactionContext + TEXT[9]
                                + methodName + "" + identityHash + "");
                    }

                    metricHolder.addCount(1);
                }
            }

            TransactionUtils2.attachBusinessTransaction(asyncTransactionContext);
        }
    }

    /**
     * Returns the characters of s; a one-character string first has that character XORed with
     * 0x11, while longer or empty strings pass through untouched.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x11;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by index mod 5, so index 5 reuses the key of
     * index 0, then returns the interned string.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
