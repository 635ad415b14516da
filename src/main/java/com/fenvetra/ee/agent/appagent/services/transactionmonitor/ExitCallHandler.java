/*
 * Carries a transaction onto a thread that was forked from a tracked one. On method entry it looks
 * up the ForkedThreadInfo for the intercepted object and clears any transaction already current on
 * the thread. It then begins a continuing transaction under the recorded transaction id and
 * records a CUSTOM_ASYNC exit call on the parent context. On method exit it either removes the
 * thread from a transaction or ends the continuing transaction, depending on the first argument.
 * AgentFlags.fallThrough decides whether the early-return branches stop there or continue into the
 * later steps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

@Deprecated
public class ExitCallHandler extends AbstractInterceptor {

    public static final String description = xorDecode(toXorChars(""));
    public static final String name = xorDecode(toXorChars(""));

    private static final String[] strings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Uses the ordinal of ForkingThreadRunTrackerInterceptor in the fast interceptor registry as
     * this interceptor's id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ForkingThreadRunTrackerInterceptor.ordinal();

    public Object onMethodBeginTracked(Object object, String className, String methodName,
                                       Object[] methodArguments, int bciSignature) {
        ForkedThreadInfo TD;
        // An object with no ForkedThreadInfo registered gets no continuing transaction, and the
        // method returns null.
        if ((TD = AgentContext.getInstance().getForkedThreadInfo(object)) == null) {
            return null;
        }

        String uuid = null;
        TransactionContext txContext = AgentContext.getInstance().getCurrentTransaction();
        if (logger.isDebugEnabled()) {
            logger.debug(strings[5] + className + "" + methodName + strings[6] + txContext + strings[7] + TD.getTransactionId());
        }
        if (txContext != null) {
            // a transaction already present on this thread is cleared before the forked one continues
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4] + object.getClass().getName());
            }
            if (TD.getThreadState() != null) {
                TD.getThreadState().setValid(false);
            }
            clearTransactionBody(txContext);

            // Without fallThrough, the existing transaction is only cleared and no continuing
            // transaction begins.
            if (!AgentFlags.fallThrough) return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + TD);
        }

        // A null uuid means no continuing transaction began, so no exit call is recorded and null
        // is returned.
        uuid = AgentDelegate.getTransactionDemarcator().beginContinuingTransactionAndAddCurrentThread(TD.getTransactionId(), null);
        if (uuid != null) {
            TransactionContext tx = AgentContext.getInstance().getCurrentTransaction();
            if (tx != null) {
                tx.setParentContext(TD.getParentContext());
                List callStack = tx.getCallStack();
                // The last call-stack frame is taken as the entry point, so the stack must hold at
                // least one frame; an empty list throws IndexOutOfBoundsException. That frame's
                // component id becomes the rule under which both the exit-point cache and the
                // parent's exit call manager record this asynchronous hop.
                CallerChainEntry entryPointFrame = (CallerChainEntry) callStack.get(callStack.size() - 1);
                String matchingRule = entryPointFrame.getComponentId();
                TransactionExitPointType exitType = TransactionExitPointType.CUSTOM_ASYNC;
                AgentContext.getInstance().getExitPointCache().recordCallChain(matchingRule, callStack, exitType, null);
                TD.getParentContext().getExitCallManager().recordExitCall(tx, matchingRule, exitType, exitType.name(), TD.getParentContext().getEntryPoint(), true, 0, false, false, null, false);
            }
        }

        return uuid;
    }


    /**
     * Detaches the current node and discards any snapshot in progress; when no node is set, the
     * method returns at once and leaves the snapshot untouched.
     */
    private void clearTransactionBody(TransactionContext txContext) {
        if (txContext.getCurrentNode() == null) return;
        txContext.setCurrentNode((TransactionNode) null);

        if (txContext.isSnapshotting()) {
            SnapshotContext snapshotContext = txContext.getSnapshot();
            if (snapshotContext != null) {
                snapshotContext.discard();
            }
        }
    }

    public void onMethodEndTracked(Object returnValue, Object previousReturnValue, String object, String methodName,
                                   Object[] methodArguments, Throwable error, Object returnValue2, int bciSignature) {
        // A null first argument does nothing. A Boolean removes the thread from the transaction
        // named by its string form, "true" or "false", and stops there unless fallThrough is set.
        // Any other non-null value, or a Boolean under fallThrough, ends the continuing
        // transaction and removes the current thread.
        if (returnValue != null) {
            if (returnValue instanceof Boolean) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2] + returnValue);
                }

                AgentDelegate.getTransactionDemarcator().removeCurrentThreadFromTransaction(returnValue.toString(), error);
                logger.debug(strings[0]);

                if (!AgentFlags.fallThrough) {
                    return;
                }
            }
            AgentDelegate.getTransactionDemarcator().endContinuingTransactionAndRemoveCurrentThread();
            logger.debug(strings[1]);
        }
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
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public int getPriority() {
        return 9700;
    }

    // strings are stored XOR-encoded
    private static char[] toXorChars(String s) {
        // A single-character string gets an extra XOR with 0x61 before xorDecode; longer strings
        // pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x61;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        // Each character is XORed with a key chosen by its index mod 5 from a five-value cycle,
        // and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
