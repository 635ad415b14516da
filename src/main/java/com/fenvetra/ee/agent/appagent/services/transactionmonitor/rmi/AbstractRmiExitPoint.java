/*
 * Intercepts outgoing RMI calls and records each one as an RMI exit call, leaving the call details
 * to subclasses. onMethodBegin may write a correlation value through the subclass's
 * injectCorrelation before handing over to the base interceptor. resolveExitCall and onExitCallEnd
 * both read one ExitPointDescriptor, which subclasses compute through computeExitInfo and this
 * class caches per instance. onExitCallEnd attaches the target name from resolveTargetName and the
 * descriptor's identifier to the snapshot exit call as named properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractRmiExitPoint extends AbstractExitCallInterceptor2 {
    private static Logger logger;
    /**
     * Filled on first use and never reset, so every later call through this interceptor instance
     * reuses the descriptor computed for the first call.
     */
    private ExitPointDescriptor cachedExitInfo = null;
    /**
     * Built at class initialisation through xorDecode; indexes 0 to 2 supply the fixed pieces of
     * the debug message in onExitCallEnd.
     */
    private static final String[] encodedStrings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    @Override
    protected boolean isExitCallTracked() {
        return true;
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment methodEnv) {
        // Runs only when the subclass enables it and the monitor service is on; the null context
        // leaves the implementation no transaction to correlate.
        if (isEntryPointEnabled() && TransactionMonitorService4.getInstance().isEnabled()) {
            injectCorrelation(methodEnv, (TransactionContext2) null);
            // With flagTe false, the method returns here and the base onMethodBegin is skipped.
            if (!RuntimeFlags.flagTe)
                return;
        }
        super.onMethodBegin(methodEnv);
    }

    @Override
    protected ExitCall resolveExitCall(
            MethodExecutionEnvironment methodExecutionEnvironment,
            TransactionSnapshotContext snapshotContext
    ) {
        return new RmiExitCall(methodExecutionEnvironment, getCachedExitInfo(methodExecutionEnvironment));
    }

    @Override
    protected boolean isEnabledForTransaction() {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment methodInvocationContext, SnapshotExitCall exitCall) {
        boolean flag = RuntimeFlags.flagTe;
        // getCachedExitInfo never returns null, so getIdentifier can be called without a check.
        ExitPointDescriptor exitInfo = getCachedExitInfo(methodInvocationContext);

        exitCall.setProperties(new NameValuePair[]{
                new NameValuePair(RMIExitCallConstants.TARGET.name(), resolveTargetName(methodInvocationContext)),
                new NameValuePair(RMIExitCallConstants.URL.name(), exitInfo.getIdentifier())
        });

        if (logger.isDebugEnabled()) {
            // resolveTargetName runs a second time here, and only when debug logging is on.
            String info = resolveTargetName(methodInvocationContext) + encodedStrings[2] + exitInfo.getIdentifier();
            logger.debug(encodedStrings[0] + this.getClass().getSimpleName() + encodedStrings[1] + info);
        }
        if (flag)
            RuntimeFlags.stateA = !RuntimeFlags.stateA;
    }

    /** The base's correlation step: the subclass puts the correlation header in the outgoing call. */
    @Override
    protected void onMethodEnter(MethodExecutionEnvironment methodEnv, TransactionContext2 txContext) {
        injectCorrelation(methodEnv, txContext);
    }

    protected abstract void injectCorrelation(MethodExecutionEnvironment methodEnv, TransactionContext2 txContext);

    protected abstract String resolveTargetName(MethodExecutionEnvironment methodExecutionEnvironment);



    /**
     * Asks the subclass once and stores the result, and a null result becomes
     * ExitPointDescriptor.defaultInstance. This keeps a failed lookup from being retried on every
     * call and means callers never receive null.
     */
    private ExitPointDescriptor getCachedExitInfo(MethodExecutionEnvironment methodExecutionEnvironment) {

        if (cachedExitInfo == null) {
            cachedExitInfo = computeExitInfo(methodExecutionEnvironment);
            if (cachedExitInfo == null) {
                cachedExitInfo = ExitPointDescriptor.defaultInstance;
            }
        }
        return cachedExitInfo;
    }

    protected abstract ExitPointDescriptor computeExitInfo(MethodExecutionEnvironment methodEnv);

    /**
     * Copies s into a new char array; only a one-character string has its single char XORed with
     * 46 here, and longer strings pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 46);
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5, cycling 8, 55, 119, 106, 46;
     * for example, index 7 gives 7 % 5 = 2 and key 119.
     */
    private static String xorDecode(char[] chars) {
        char[] ch = chars;
        for (int i = 0, len = ch.length; i < len; i++) {
            ch[i] = (char)(ch[i] ^ (switch (i % 5) {
                case 0: {
                    yield 8;
                }
                case 1: {
                    yield 55;
                }
                case 2: {
                    yield 119;
                }
                case 3: {
                    yield 106;
                }
                default: {
                    yield 46;
                }
            }));
        }
        // Interning returns the canonical String instance for the decoded text.
        return new String(ch).intern();
    }
}
