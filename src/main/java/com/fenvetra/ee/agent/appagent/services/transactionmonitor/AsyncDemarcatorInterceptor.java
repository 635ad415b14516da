/*
 * Ends asynchronous transactions when an instrumented method matches a class/method demarcation
 * config. On method begin it finds the current correlation. If that correlation has no async
 * configs yet, it loads them from the async config manager. It returns the correlation as tracked
 * state only when the correlation has a class-method demarcation. On method end it scans those
 * configs, and for a CLASS_METHOD_DEMARCATION whose method definition matches the call, it asks
 * the agent context's async tracker to end the transaction. Both callbacks reach the current
 * context through the AgentContext taken once at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;

public class AsyncDemarcatorInterceptor extends AbstractInterceptor {
    private final Logger logger;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final int interceptorId;
    /**
     * Agent context fetched in the constructor and kept for every callback; supplies both the
     * current context and the async tracker.
     */
    private final AgentContext transactionRegistry;
    /**
     * Log messages and the logger name, filled by the static block; index 0 is the logger name, 1
     * and 3 are the begin and end debug messages, 2 is the format for the end-of-transaction
     * message.
     */
    private static final String[] strings;

    /**
     * The returned value is the state later passed to onMethodEndTracked; returning null means the
     * end hook finds no TransactionContext2 and does nothing.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String classToBeInstrumented, String methodToBeInstrumented, Object[] params, int accessFlags) {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(strings[1]);
        }
        TransactionContext2 trackedTransaction = null;
        TransactionContext2 currentTransaction = this.getCurrentTransaction();
        // Configs are looked up only while the correlation has none, keyed by the transaction info
        // id, so later calls reuse the list stored on the correlation.
        if (currentTransaction != null && currentTransaction.getAsyncConfigs() == null) {
            // If no manager is available the configs stay unset and the lookup is tried again on
            // the next call.
            AsyncTransactionConfigManager asyncTransactionConfigManager = TransactionMonitorService4.getAsyncConfigManager();
            if (asyncTransactionConfigManager != null) {
                currentTransaction.setAsyncConfigs(asyncTransactionConfigManager.getConfigs(currentTransaction.getTransactionInfo().getId()));
            }
        }
        // Only correlations carrying a class/method demarcation are tracked; any other call yields
        // null state so the end hook skips the scan.
        if (currentTransaction != null && currentTransaction.hasClassMethodDemarcation()) {
            trackedTransaction = currentTransaction;
        }
        return trackedTransaction;
    }

    /**
     * Goes from the agent context's current context to its correlation; null when there is no
     * current context.
     */
    private TransactionContext2 getCurrentTransaction() {
        TransactionContext2 currentTransaction = null;
        TransactionContext currentContext = this.transactionRegistry.getCurrentContext();
        if (currentContext != null) {
            currentTransaction = currentContext.getCorrelation();
        }
        return currentTransaction;
    }

    /**
     * Params, the thrown exception and the return value are all fed to the definition matcher,
     * which is why the should* methods below ask the engine to pass them.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String classToBeInstrumented, String methodToBeInstrumented, Object[] params, Throwable thrownExceptionOrNull, Object returnValue, int accessFlags) {
        int loopMode = RuntimeFlags.loopMode;
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(strings[3]);
        }
        // Any state that is not a TransactionContext2, including null, ends the call at once.
        if (state instanceof TransactionContext2) {
            TransactionContext2 returnDataCollector = (TransactionContext2) state;
            // Walks the async configs stored on the correlation in iteration order; running out of
            // configs returns without ending anything.
            Iterator iterator = returnDataCollector.getAsyncConfigs().iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                AsyncTransactionConfig asyncTransactionConfig = (AsyncTransactionConfig) iterator.next();
                // A config counts only when it has the class/method demarcation type and its
                // method definition matches the invoked object, class, method, arguments,
                // exception and return value together.
                if (asyncTransactionConfig.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION
                        && MethodDataExtractor.matchesDefinition(asyncTransactionConfig.getMethodDefinition(), invokedObject,
                        classToBeInstrumented, methodToBeInstrumented, params, thrownExceptionOrNull, returnValue)) {
                    // Ending the async transaction is the effect of a match; a negative result, or
                    // debug logging being off, returns right after that call.
                    if (this.transactionRegistry.getAsyncTracker().endAsyncTransaction(returnDataCollector, true) < 0L
                            || !this.logger.isDebugEnabled()) {
                        return;
                    }
                    // The debug message names the current business transaction and the matched
                    // config, and is skipped when no context is current.
                    TransactionContext currentContext = this.transactionRegistry.getCurrentContext();
                    if (currentContext != null) {
                        this.logger.debug(String.format(strings[2], currentContext.getBusinessTransaction().getName(), asyncTransactionConfig));
                    }
                    if (loopMode == 0) {
                        return;
                    }
                }
            } while (loopMode == 0);
        }
    }

    /**
     * Identifies this interceptor by the ordinal of its entry in the fast interceptor registry
     * enum, fixed in the static block.
     */
    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Must stay true: without the end callback this interceptor never ends an async transaction.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * The return value takes part in the method definition match in onMethodEndTracked.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * The logger name is the first entry of strings, which the static initializer has filled
     * before any instance exists.
     */
    public AsyncDemarcatorInterceptor() {
        this.logger = Logger.getLogger(AsyncDemarcatorInterceptor.strings[0]);
        this.transactionRegistry = TransactionMonitorService.getAgentContext();
    }

    static {
        // Builds the name, the description and four log strings by XORing each character with a
        // key that repeats every five positions, then interns them; the interceptor id is set last
        // from the registry enum ordinal.
        char[] cArray = "".toCharArray();
        int n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 49;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        interceptorName = new String(cArray).intern();
        cArray = "".toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 49;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        interceptorDescription = new String(cArray).intern();
        String[] stringArray = new String[4];
        cArray = "".toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 49;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[0] = new String(cArray).intern();
        cArray = "".toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 49;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[1] = new String(cArray).intern();
        cArray = ""
                .toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 49;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[2] = new String(cArray).intern();
        cArray = "".toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 49;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[3] = new String(cArray).intern();
        strings = stringArray;
        interceptorId = FastInterceptorClassRegistry.Id.ETELatencyDemarcatorInterceptor.ordinal();
    }
}
